package unnamed;

import java.util.Vector;

/** Splits a broker response into its content blocks. */
public final class ResponseParser {
  /**
   * headers[0] holds the names and headers[1] the values from the last parseHttpHeaders call. Both
   * are replaced on every call.
   */
  private Vector[] headers = {new Vector(1), new Vector(1)};
  ByteArrayBuilder output = new ByteArrayBuilder();

  // parse state — tracks frame position across processChunk() calls
  HttpRequest request;
  /**
   * States: 2 awaits the transfer header, 3 a block header, 4 reads block payload, 5 an image, 6 a
   * skipped block.
   */
  byte state = 2;
  int maxLength;
  int position;
  int totalRead;
  int segmentRead;

  BrokerTransferResponse transferResponse;
  BrokerContentInfo currentBlock;
  BrokerContentInfo pendingImage;
  BrokerContentInfo pendingFrame;

  // pending data buffer — raw bytes carried over between processChunk() calls
  byte[] carry;

  // cookie headers, kept across calls
  Vector[] headerVectors;

  public ResponseParser() {
  }

  // =====================================================
  // Main processing loop
  // =====================================================

  /**
   * Process one chunk of data.
   * Prepends bytes carried over from the previous call; collects complete units in output
   * and returns them.
   */
  public final Object[] processChunk(HttpRequest context, byte[] data, int offset, int length, boolean complete) {
    // Null or empty input returns null, not an empty array. output is reset on each call, so the
    // result holds only units found in this call.
    if (data == null || length <= 0) return null;
    output.clear();

    try {
      // Append new data to existing pending buffer
      byte[] bytes;
      int chunkLen = length;

      // Leftover bytes from the previous call go first. position restarts at 0 because all offsets
      // refer to the merged buffer.
      if (carry != null && carry.length > 0) {
        bytes = new byte[chunkLen + carry.length];
        System.arraycopy(carry, 0, bytes, 0, carry.length);
        System.arraycopy(data, offset, bytes, carry.length, chunkLen);
        carry = null;
      } else {
        // The caller's array is used directly, without a copy, when the chunk spans all of it.
        if (offset == 0 && chunkLen == data.length) {
          bytes = data;
        } else {
          bytes = new byte[chunkLen];
          System.arraycopy(data, offset, bytes, 0, chunkLen);
        }
      }
      this.position = 0;

      boolean end = false;
      // In state 2 the transfer header is parsed. If it returns true (header incomplete or
      // unreadable), end is set and the loop exits.
      while ((state != 2 || !(end = parseTransferHeader(bytes)))) {
        if (state == 3) {
          // ===== Block header =====
          BrokerContentInfo header = parseContentInfo(bytes);
          // An incomplete block header stops the loop. Its bytes stay from position onward for the
          // carry step.
          if (header == null) break;

          // Decrypt title and url if mode == 1
          if (header.mode == 1 && header.title.indexOf("https://") == -1) {
            Cipher cipher = new Cipher();
            new Base64Codec();
            byte[] titleBytes = Base64Codec.decode(header.title);
            byte[] titleDec = cipher.process(Config2.cipherKey, titleBytes, 0);
            header.title = new String(titleDec);
            new Base64Codec();
            byte[] urlBytes = Base64Codec.decode(header.url);
            byte[] urlDec = cipher.process(Config2.cipherKey, urlBytes, 0);
            header.url = new String(urlDec);
          }

          // Branch on status code
          if (header.status == 1 ||
              header.status == 0 ||
              header.status == 4) {
            // ===== Block payload =====
            state = 4;
            currentBlock = header;

            if (currentBlock != null) {
              // Parse HTTP headers from url into the caller's request
              HttpRequest ctx = context;
              BrokerContentInfo block = currentBlock;

              if (block != null) {
                parseHttpHeaders(block.url, ctx);

                // If FileURL is present, update type + url on context
                String fileUrl = ctx.getHeader("FileURL");
                if (fileUrl != null && fileUrl.length() > 0) {
                  ctx.type = 54;
                  ctx.url = fileUrl;
                } else {
                  // If CurUrl is present, update URL only
                  String curUrl = ctx.getHeader("CurUrl");
                  if (curUrl != null && curUrl.length() > 0) {
                    ctx.url = ctx.content = curUrl;
                  }
                }
                // The hints are read from the headers that parseHttpHeaders filled just above.
                sendHints(ctx, headers);
              }
            }
          } else if (header.status == 5) {
            // ===== Image =====
            state = 5;
            this.pendingImage = header;
          } else {
            // ===== Any other block, skipped =====
            state = 6;
            this.pendingFrame = header;
          }
        }

        if (state == 4) {
          byte[] buf = bytes;
          HttpRequest ctx = context;
          int maxCount = currentBlock.count;  // content length for this block

          if (request == null) {
            // The first context seen is kept. Later payload blocks write into that same request.
            request = ctx;
          }

          // Example: count 100, segmentRead 30, 50 bytes left gives avail 80, so all 50 are taken.
          // With 90 left, avail is 120, so 70 are taken and the block completes at 100.
          int avail = buf.length - this.position + this.segmentRead;

          int count = 0;
          if (avail <= maxCount) {
            count = buf.length - position;
          } else {
            count = maxCount - segmentRead;
          }

          segmentRead += count;
          boolean mid = true;

          if (segmentRead == maxCount) {
            mid = false;  // block is fully read
            state = 3;
            segmentRead = 0;
          }
          // mid is true for partial writes and false for the write that finishes the block.
          request.writeBody(buf, position, count, mid);

          position += count;
          totalRead += count;

          // Encrypted blocks are decrypted once the whole block is read
          if (currentBlock.mode == 1) {
            if (!mid) {
              Cipher cipher = new Cipher();
              byte[] decrypted = cipher.process(Config2.cipherKey, this.request.getBody(), 0);
              this.request.writeBody(decrypted, 0, decrypted.length, false);
              this.output.add(request);
            }
          } else {
            output.add(request);
          }

          end = buf.length - position > 0 ? false : true;

        } else if (state == 5) {
          // ===== Image =====
          byte[] buf = bytes;
          HttpRequest ctx = context;
          BrokerContentInfo img = pendingImage;
          int buffer = buf.length;
          int maxCount = img.count;

          // Check if we can read the complete image
          if (buffer - this.position < maxCount) {
            end = true;
          } else {
            // complete2 is true when the image ends exactly at the end of the buffer.
            boolean complete2 = buffer - this.position > maxCount ? false : true;

            HttpRequest clone;
            clone = new HttpRequest(52, img.title, null);
            clone.contentLength = maxCount;
            // Copy client properties from the response context
            clone.sessionKey = ctx.sessionKey;
            clone.groupName = ctx.groupName;
            clone.setHeader("Referer", ctx.url); // host page URL as referrer
            parseHttpHeaders(img.url, clone); // parse HTTP headers into map

            clone.setHeader("wImgCacheFNV", String.valueOf(img.pageIndex));

            clone.writeBody(buf, this.position, maxCount, false);

            output.add(clone);

            this.position += img.count;
            this.totalRead += img.count;

            // Reset state to find the next content block
            state = 3;
            pendingImage = null;
            end = complete2;
          }

        } else if (state == 6) {
          // ===== Skipped block =====
          byte[] buf = bytes;
          int buffer = buf.length;
          int maxCount = pendingFrame.count;

          // Check if we can read the complete block
          if (buffer - this.position < maxCount) {
            end = true;
          } else {
            boolean complete2 = buffer - this.position > maxCount ? false : true;

            this.position += pendingFrame.count;
            this.totalRead += pendingFrame.count;

            // Reset state to find the next content block
            state = 3;
            pendingFrame = null;
            end = complete2;
          }
        }

        // maxLength is the transfer header size plus its declared size. Reading past it ends the
        // loop.
        if (end || this.totalRead > maxLength || position >= bytes.length ) break;
      }

      // Save remaining data to pending buffer for next call
      if (position < bytes.length && complete) {
        int pos = position;
        int count = bytes.length - position;
        carry = new byte[count];
        System.arraycopy(bytes, pos, carry, 0, count);
      }
    } catch (Exception ex) {
    }

    return output.toArray();
  }

  // =====================================================
  // Protocol helpers
  // =====================================================

  private static int readFrameLength(byte[] data, int offset) {
    try {
      int length = data.length;
      // Check if we have enough data to read the 4-byte size prefix
      if (length - offset < 4) {
        return -1;
      }
      int size =   MediaUtil.readInt(data, offset);
      // Check if we have enough data for the complete frame
      if ( length  - offset >= size ) {
        return size;
      } else {
        return -1;
      }
    } catch (Exception ex) {
    }
    return -1;
  }

  // Parse into defined object type
  private boolean parseTransferHeader(byte[] data) {
    try {
      int size = readFrameLength(data, 0);
      if (size >= 0) {
        ObjectReader reader = new ObjectReader();
        reader.setEncoding("utf-8");
        reader.load(data);
        transferResponse = new BrokerTransferResponse();
        transferResponse = (BrokerTransferResponse)reader.readObject(transferResponse, "BrokerTransferResponse");
        // The whole header frame is consumed: position and totalRead start right after it.
        maxLength = size + transferResponse.size;
        position = size;
        totalRead = size;
        state = 3;
        return false;
      }
    } catch (Exception ex) {
    }
    // true means the header is not yet available, which the main loop treats as the end.
    return true;
  }


  /**
   * Parse a framed BrokerContentInfo into defined object type
   */
  private BrokerContentInfo parseContentInfo(byte[] data) {
    try {
      //Read the 32-bit size prefix
      int size = readFrameLength(data, this.position);
      if (size < 0)
        return null;

      byte[] block = new byte[size];
      System.arraycopy(data, this.position, block, 0, size);

      ObjectReader reader = new ObjectReader();
      reader.setEncoding("UTF-8");
      reader.load(block);
      BrokerContentInfo object = (BrokerContentInfo)reader.readObject(new BrokerContentInfo(), "BrokerContentInfo");

      this.position += size;
      this.totalRead += size;
      return object;

    } catch (Exception ex) {
    }
    return null;
  }


  /**
   * Parse HTTP headers from a full HTTP response header string.
   * Returns the status code; stores headers on the context, and cookies in headerVectors.
   */
  private int parseHttpHeaders(String data, HttpRequest context) {
    // Null or blank input returns 200 with the header lists emptied. -2 means a bad status line or an
    // exception, and -1 a non-numeric status.
    headers[0] = new Vector();
    headers[1] = new Vector();
    if (data == null) return 200;
    try {
      data = data.trim();
      if (data.length() == 0)return 200;

      int status = -1;
      Vector resCookies;
      Vector reqCookies;

      // Cookies accumulate across calls in headerVectors, while the header lists are rebuilt on
      // each call.
      if (headerVectors == null) {
        headerVectors = new Vector[2];
        reqCookies = new Vector();
        resCookies = new Vector();
      } else {
        resCookies = headerVectors[0];
        reqCookies = headerVectors[1];
      }
      Vector resHeaders = new Vector();
      Vector reqHeaders = new Vector();

      String[] lines = MediaUtil.splitString(data, "\r\n");

      for (int i = 0; i < lines.length; i++) {
        if (i == 0) {
          // Parse response code line: "HTTP/1.1 200"
          String[] segments = MediaUtil.splitString(lines[i].toString(), " ");
          if (segments.length >= 2) {
            try { status = Integer.parseInt(segments[1].trim()); } catch (Exception ex) {}
          } else {
            return -2;
          }
        } else {
          // "name: value" header line
          String resultValue = lines[i].trim();
          // The colon must follow a non-empty name. Lines without a colon, or starting with one,
          // are skipped.
          if (resultValue.indexOf(':') > 0) {
            String name = resultValue.substring(0, resultValue.indexOf(':')).trim();
            String value = resultValue.substring(resultValue.indexOf(':') + 1, resultValue.length()).trim();
            resHeaders.addElement(name); // store all headers
            reqHeaders.addElement(value); // store all headers
            // Cookie headers are kept out of the context's header map.
            if ("Set-Cookie".equals(name) || "Set-QCookie".equals(name)) {
              resCookies.addElement(name);
              reqCookies.addElement(value);
            } else {
              context.setHeader(name, value);
            }
          }
        }
      }

      headers[0] = resHeaders;
      headers[1] = reqHeaders;

      headerVectors[0] = resCookies;
      headerVectors[1] = reqCookies;
      return status;
    } catch (Exception ex) {
    }
    return -2;
  }

  /**
   * Scan parsed headers for q-need, q-nkey and q-tip.
   * If q-need is present, adds a hint request to the output; q-nkey and q-tip
   * are attached to it when both are present.
   */
  private void sendHints(HttpRequest ctx, Vector[] hdrs) {
    Vector names = hdrs[0];
    Vector values = hdrs[1];

    String tip = null;
    String need = null, nkey = null;

    for (int i = 0; i < names.size(); i++) {
      String name = (String)names.elementAt(i);
      // Names match case-sensitively, and the first non-empty value of each one wins.
      if ("q-need".equals(name) && need == null && ((String)values.elementAt(i)).length() > 0) {
        need = (String)values.elementAt(i);
      }   else if ("q-nkey".equals(name) && nkey == null && ((String)values.elementAt(i)).length() > 0) {
        nkey = (String)values.elementAt(i);
      } else if ("q-tip".equals(name) && tip == null && ((String)values.elementAt(i)).length() > 0) {
        tip = (String)values.elementAt(i);
      }
    }

    if (need != null) {
      HttpRequest hint = new HttpRequest(58, null, null);
      // The hint carries no body. It inherits the context's client fields and URL.
      hint.contentLength = 0L;
      // copy client data from context
      hint.sessionKey = ctx.sessionKey;
      hint.groupName = ctx.groupName;
      hint.content = ctx.content;
      hint.url = ctx.url;
      // nkey and tip are attached only as a pair.
      if (nkey != null && tip != null) {
        hint.setHeader("q-nkey", nkey);
        hint.setHeader("q-tip", tip);
      }
      output.add(hint);
    }
  }


}
