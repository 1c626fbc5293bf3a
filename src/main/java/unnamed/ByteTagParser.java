/*
 * Decodes a binary stream of tag, length-prefix and value records into a Header document and its
 * elements. parseRecords is the entry point. It runs parseHeader until that succeeds, which checks
 * the root tag at offset 6, reads four varints of document geometry and handles the document-level
 * attributes. It then reads records one at a time, fills each with parseAttributes, and either
 * promotes it to a ChoiceGroup2, TlvNode or TextMessage2 or stores it as a plain Element. The
 * static readers come in pairs (readTag/tagSize, readLength/lengthPrefixSize,
 * readVarint/varintSize, operandSize), one decoding at a position and the other giving the bytes
 * to skip. headerParsed and resumePosition persist between calls, so a later call continues at the
 * next unread record instead of starting over.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class ByteTagParser {
   /**
    * Lowest positive level accepted so far by selection tracking in parseRecords; 0 means nothing
    * has been accepted yet.
    */
   private int bestLevel = 0;
   /**
    * Fixed at construction; when false, the subtype-2 level comparison in parseRecords is skipped
    * entirely.
    */
   private boolean trackSelection = false;
   /**
    * Tag-110 string of the element that last won the level comparison; formItems is pruned to
    * entries carrying the same string.
    */
   public String selectedValue = null;
   /**
    * Set only after parseHeader finishes its attribute loop; while false, every parseRecords call
    * retries the header from the start of the buffer.
    */
   public boolean headerParsed = false;
   /**
    * Offset of the next unread record, advanced only after a record is fully consumed, so a record
    * cut off at the end of the buffer is read again on the next call.
    */
   public int resumePosition = 0;
   /**
    * Receives geometry, attributes, cards, options and all produced items.
    */
   private Header document;
   /**
    * Receives navigate calls for the header's tag-155 text and for qualifying tag-156 text in
    * parseAttributes.
    */
   private BrowserPage listener;

   public ByteTagParser(BrowserPage listener, Header document, boolean trackSelection) {
      this.listener = listener;
      this.document = document;
      this.trackSelection = trackSelection;
   }

   /**
    * Gives the byte count of the operand after a tag, by operandKind. Kind 0 is a length prefix
    * plus payload (prefix 0x03 gives 1+3=4). Kinds 1, 2 and 4 are fixed widths. Kind 3 is a bare
    * length prefix with no payload, taking 1 byte or 5 when escaped.
    */
   public static int operandSize(byte[] data, short tag, int pos) {
      int size = 0;
      if(operandKind(tag) == 0) {
         int length;
         // An escaped prefix (0xFF) is followed by a four-byte length, so the prefix itself spans
         // 5 bytes; otherwise it is 1.
         size = (length = readLength(data, pos)) + (data[pos] == -1?5:1);
      } else {
         switch(operandKind(tag)) {
         case 1:
            return 1;
         case 2:
            return 2;
         case 3:
            if(data[pos] == -1) {
               return 5;
            }

            return 1;
         case 4:
            return 4;
         }
      }

      // Only kind 0 reaches this return, with its prefix-plus-payload size.
      return size;
   }

   /**
    * Big-endian 16-bit read returned as a signed short, so values from 0x8000 upward come back
    * negative.
    */
   public static short readUnsignedShort(byte[] data, int pos) {
      return (short)((short)(data[pos++] & 255) << 8 | data[pos] & 255);
   }

   /**
    * Big-endian 32-bit read; the caller must ensure bytes pos to pos+3 exist.
    */
   public static int readInt(byte[] data, int pos) {
      return (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos] & 255;
   }

   static byte readByte(byte[] data, int pos) {
      return data[pos];
   }

   // A 0xFF prefix means a four-byte big-endian length follows, otherwise the byte itself is the length.
   static int readLength(byte[] data, int pos) {
      // Example: byte 0x05 gives 5, and bytes FF 00 00 01 00 give 256. A single-byte length
      // therefore covers only 0 to 254, because 255 is the escape.
      if(data[pos] == -1) {
         ++pos;
         return (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos] & 255;
      } else {
         return data[pos] & 255;
      }
   }

   // Seven bits per byte, high bit set on every byte except the last.
   private static int readVarint(byte[] data, int pos) {
      int value;
      // Example: bytes 0x81 0x00 give (1<<7)|0 = 128. Each byte with the high bit set contributes
      // its low seven bits and the loop moves on.
      for(value = 0; (data[pos] & 128) != 0; ++pos) {
         value = value << 7 | data[pos] & 127;
      }

      // The terminating byte has its high bit clear, so it can be added without masking.
      value = value << 7 | data[pos];
      return value;
   }

   /**
    * Counts the continuation bytes plus the terminator, exactly the bytes readVarint consumes from
    * the same position.
    */
   private static int varintSize(byte[] data, int pos) {
      int start;
      for(start = pos; (data[pos] & 128) != 0; ++pos) {
         ;
      }

      return pos - start + 1;
   }

   /**
    * Companion of readLength: the number of bytes the length prefix occupies, not counting any
    * payload.
    */
   static int lengthPrefixSize(byte[] data, int pos) {
      return data[pos] == -1?5:1;
   }

   /**
    * Maps a tag to the operand encoding used by operandSize, findIntAttribute and the attribute
    * loops. 1, 2 and 4 are fixed widths in bytes, and 3 is a length-style number with no payload.
    * Every tag not listed falls to 0, a length-prefixed payload.
    */
   static byte operandKind(short tag) {
      switch(tag) {
      case 0:
      case 3:
      case 4:
      case 9:
      case 11:
         return 2;
      case 7:
      case 8:
      case 206:
      case 208:
      case 210:
      case 212:
      case 214:
      case 224:
      case 225:
      case 226:
         return 4;
      case 12:
      case 14:
      case 202:
      case 205:
      case 207:
      case 209:
      case 211:
      case 213:
         return 1;
      case 77:
      case 92:
      case 109:
      case 123:
      case 138:
      case 146:
      case 165:
      case 199:
      case 200:
      case 201:
      case 204:
         return 3;
      default:
         return 0;
      }
   }

   // Tags above 255 are written as 0xFF followed by the low byte.
   static short readTag(byte[] data, int pos) {
      // Example: FF 2C gives 0x2C|256 = 300, while a plain 2C gives 44.
      return (short)(data[pos] == -1?data[pos + 1] & 255 | 256:data[pos] & 255);
   }

   /**
    * Companion of readTag: two bytes for the escaped form, one otherwise.
    */
   static short tagSize(byte[] data, int pos) {
      return (short)(data[pos] == -1?2:1);
   }

   /**
    * Scans attributes from start for length bytes and returns the first value of tag, decoded
    * according to its operand kind. Integer.MIN_VALUE means the tag is absent, or its payload is
    * too long for an int.
    */
   static int findIntAttribute(short elementType, short tag, int start, int length, byte[] data) {
      // Element type 49 asking for tag 12 gets 2 directly, without any bytes being read.
      if(elementType == 49 && tag == 12) {
         return 2;
      } else {
         int pos = start;

         while(pos < start + length) {
            short current = readTag(data, pos);
            pos += tagSize(data, pos);
            if(tag == current) {
               switch(operandKind(tag)) {
               case 0:
                  int size = readLength(data, pos);
                  int valueStart = pos + lengthPrefixSize(data, pos);
                  // Payloads of up to four bytes are packed big-endian (01 02 gives 258); longer
                  // ones cannot fit an int and are reported as absent.
                  if(size <= 4) {
                     int value = 0;
                     for(int index = 0; index < size; ++index) {
                        value = value << 8 | data[valueStart + index] & 255;
                     }

                     return value;
                  }

                  // An empty payload returns 0 from the loop above; this value is only for sizes
                  // above four.
                  return Integer.MIN_VALUE;
               case 1:
                  // Kind 1 returns the raw byte sign-extended, so 0x80 and above come back
                  // negative.
                  return data[pos];
               case 2:
                  return readUnsignedShort(data, pos);
               case 3:
                  // Kind 3 values are the length prefix itself, e.g. 0x07 gives 7.
                  return readLength(data, pos);
               case 4:
                  return readInt(data, pos);
               }
            }

            // Non-matching attributes are skipped by their operand size, which keeps the scan
            // aligned on the next tag.
            pos += operandSize(data, current, pos);
         }

         return Integer.MIN_VALUE;
      }
   }

   /**
    * Returns an empty string, never null, when decoding throws, for instance when offset or length
    * fall outside the array, so callers can call string methods on the result.
    */
   public static String decodeUtf8(byte[] data, int offset, int length) {
      String text = "";

      try {
         text = new String(data, offset, length, "UTF-8");
      } catch (Exception e) {
         ;
      }

      return text;
   }

   /**
    * Reads the document header and returns the offset just past the root body, or -1 on any
    * failure, including an exception. The first six bytes are not examined. The root tag at offset
    * 6 must be 33, followed by a length, four varints and document attributes.
    */
   private int parseHeader(byte[] data) {
      try {
         // Buffers too short to reach offset 6 cannot hold the root tag.
         if(data == null || data.length < 6) {
            return -1;
         }

         short tag = readTag(data, 6);
         int pos = 6 + tagSize(data, 6);
         if(tag != 33) {
            return -1;
         }

         int length = readLength(data, pos);
         int bodyStart = pos + lengthPrefixSize(data, pos);
         // end is bodyStart + length - 1; for example, a body at 8 with length 10 gives 17, and
         // the attribute loop runs while cursor is below that.
         int end = length + (bodyStart - 1);
         // A root body that is not fully present yet fails here, so headerParsed stays false and
         // the next call retries.
         if(data.length < end) {
            return -1;
         }

         ((Element)this.document).x = readVarint(data, bodyStart);
         int cursor = bodyStart + varintSize(data, bodyStart);
         this.document.y = readVarint(data, cursor);
         cursor += varintSize(data, cursor);
         this.document.width = readVarint(data, cursor);
         cursor += varintSize(data, cursor);
         this.document.contentHeight = readVarint(data, cursor);
         cursor += varintSize(data, cursor);
         // Records where the header's attribute bytes start and how many remain, the same
         // bookkeeping parseAttributes keeps for elements.
         this.document.offset = cursor;
         this.document.length = end - cursor;

         while(cursor < end) {
            short attribute = readTag(data, cursor);
            cursor += tagSize(data, cursor);
            switch(attribute) {
            case 8:
               // The mask keeps the low 24 bits of the four-byte value, e.g. 0xFF112233 becomes
               // 0x112233.
               this.document.backgroundColor = readInt(data, cursor) & 16777215;
               cursor += 4;
               break;
            case 12:
               // The marker byte is stored sign-extended. Marker 58 is followed inline by a run of
               // form options.
               this.document.marker = (short)data[cursor++];
               if(this.document.marker == 58) {
                  // collectOptions returns the bytes it consumed, which keeps the cursor on the
                  // next tag.
                  cursor += collectOptions(this.document.options, data, cursor, end);
               }
               break;
            case 14:
               this.document.delimiter = data[cursor++];
               break;
            case 155:
               int size = readLength(data, cursor);
               int valueStart = cursor + lengthPrefixSize(data, cursor);
               // The bounds are checked before allocating and copying, so a bad length returns -1
               // instead of raising an index error.
               if(size < 0 || valueStart > data.length || size > data.length - valueStart) {
                  return -1;
               }

               byte[] value = new byte[size];
               System.arraycopy(data, valueStart, value, 0, size);
               cursor = valueStart + size;

               try {
                  String text = new String(value, "UTF-8");
                  // The decoded text goes to the listener immediately, while header parsing
                  // continues.
                  this.listener.navigate(text);
               } catch (UnsupportedEncodingException e) {
                  ;
               }
               break;
            default:
               // Every other header attribute is skipped by its operand size.
               cursor += operandSize(data, attribute, cursor);
            }
         }

         // Reached only when the loop completes; an exception anywhere above leaves the flag
         // false.
         this.headerParsed = true;
         // The returned offset is where the first record begins.
         return cursor;
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Parses the header on the first successful call, then reads complete records from
    * resumePosition. A record whose length prefix or body runs past the array stops the loop
    * without moving resumePosition. An ArrayIndexOutOfBoundsException also ends parsing without
    * being rethrown.
    */
   public final void parseRecords(byte[] data) {
      // Without a document there is nowhere to store results, so nothing is read; a null or empty
      // buffer is ignored as well.
      if(this.document == null) {
         return;
      } else if(data != null && data.length != 0) {
         int pos;
         if(!this.headerParsed) {
            if((pos = this.parseHeader(data)) < 0) {
               return;
            }

            // Remembered so that later calls skip the header and start at the first record.
            this.resumePosition = pos;
         } else {
            pos = this.resumePosition;
         }

         int total = data.length;

         try {
            while(pos < total) {
               // Each record gets a fresh Element bound to the document before anything is
               // decoded.
               Element element = new Element(this.document);
               short type = readTag(data, pos);
               int lengthPos = pos + tagSize(data, pos);
               // The length prefix would start beyond the data, so the record is incomplete.
               if(total <= lengthPos) {
                  return;
               }

               element.type = type;
               int size = readLength(data, lengthPos);
               int bodyStart = lengthPos + lengthPrefixSize(data, lengthPos);
               // The body would end beyond the data, so parsing waits for more bytes.
               if(total < bodyStart + size) {
                  return;
               }

               // parseAttributes sets the geometry and the offset/length of the attribute bytes,
               // and may add cards, options and children to the document before the element is
               // classified.
               this.parseAttributes(element, data, bodyStart, size);
               // 127 keeps the element plain; any other value picks a specialised item. For
               // example, type 30 with subtype 83 gives kind 12, and type 19 always gives kind 2.
               int kind = 127;
               short subtype = (short)element.getInt((short)12);
               switch(type) {
               case 3:
                  if(subtype == 48) {
                     kind = 0;
                  }
                  break;
               case 8:
                  if(subtype != 99 && subtype != 92) {
                     break;
                  }

                  // Type 8 with subtype 99 or 92 is not promoted. It is attached to every card
                  // whose id equals its tag-201 value and, with kind still 127, it is also added
                  // to items below.
                  int cardId = element.getInt((short)201);
                  if(this.document.cards != null && cardId != Integer.MIN_VALUE) {
                     for(int index = 0; index < this.document.cards.size(); ++index) {
                        WmlCard card = (WmlCard)this.document.cards.get(index);
                        if(card.id == cardId) {
                           card.members.addElement(element);
                        }
                     }
                  }
                  break;
               case 15:
                  if(subtype == 48) {
                     kind = 0;
                  }
                  break;
               case 19:
                  kind = 2;
                  break;
               case 21:
                  if(subtype == 48) {
                     kind = 5;
                  }
                  break;
               case 22:
                  if(subtype == 72) {
                     kind = 4;
                  }
                  break;
               case 23:
                  kind = 4;
                  break;
               case 30:
                  if(subtype == 48) {
                     kind = 0;
                  } else if(subtype == 83) {
                     kind = 12;
                  }
                  break;
               case 36:
                  if(subtype == 48) {
                     kind = 6;
                  }
                  break;
               case 51:
                  // Type 51 is always routed to the TlvNode branch.
                  kind = 0;
               }

               if(kind != 127) {
                  // Kind 4 is set only for types 22 and 23, so this branch is exactly the
                  // choice-group case.
                  if(kind == 4 && (element.type == 22 || element.type == 23)) {
                     ChoiceGroup2 group;
                     (group = new ChoiceGroup2(element.source)).copyFrom(element);
                     int length = element.length;
                     int cursor = element.offset;
                     // The attribute bytes recorded by parseAttributes are read again, this time
                     // decoding group-specific tags. If they fall outside the buffer, the group is
                     // still added, with no options.
                     if(length > 0 && data.length >= length + cursor) {
                        int end = length + cursor;

                        while(cursor < end) {
                           short attribute = readTag(data, cursor);
                           cursor += tagSize(data, cursor);
                           switch(attribute) {
                           case 12: {
                              // Marker 64 opens an option and 63 an option group. Any other marker
                              // consumes only its single byte.
                              short marker = (short)data[cursor];
                              ++cursor;
                              if(marker == 64) {
                                 ChoiceOption option = new ChoiceOption(group);
                                 short optionTag = readTag(data, cursor);
                                 cursor += tagSize(data, cursor);

                                 // Option attributes run until a tag 12 closes the option or the
                                 // element body ends.
                                 while(optionTag != 12 && cursor < end) {
                                    int valueLength = readLength(data, cursor);
                                    cursor += lengthPrefixSize(data, cursor);
                                    switch(optionTag) {
                                    case 144:
                                       String state;
                                       // A state ending in "selected" or "true" selects the
                                       // option. The group index recorded is the count of entries
                                       // added before it, so the third entry gets 2.
                                       if((state = decodeUtf8(data, cursor, valueLength)) != null && (state.toLowerCase().endsWith("selected") || state.toLowerCase().endsWith("true"))) {
                                          option.selected = true;
                                          if(group.options != null) {
                                             group.selected = (byte)group.options.size();
                                          } else {
                                             group.selected = 0;
                                          }
                                       } else {
                                          option.selected = false;
                                       }

                                       cursor += valueLength;
                                       break;
                                    case 155:
                                       option.value = decodeUtf8(data, cursor, valueLength);
                                       cursor += valueLength;
                                       break;
                                    case 160:
                                       option.text = decodeUtf8(data, cursor, valueLength);
                                       cursor += valueLength;
                                       break;
                                    case 182:
                                       option.caption = decodeUtf8(data, cursor, valueLength);
                                       cursor += valueLength;
                                       break;
                                    // These tags carry a bare number with no payload, so consuming
                                    // the length prefix above is enough; tag 200 keeps that number
                                    // as the option kind.
                                    case 199:
                                    case 201:
                                       break;
                                    case 200:
                                       option.kind = valueLength;
                                       break;
                                    default:
                                       // Unknown option attributes are assumed to be
                                       // length-prefixed and are skipped by their payload.
                                       cursor += valueLength;
                                    }

                                    if(cursor < end) {
                                       optionTag = readTag(data, cursor);
                                       cursor += tagSize(data, cursor);
                                    }
                                 }

                                 // Step back so the outer loop reads the closing tag again.
                                 if(optionTag == 12) {
                                    --cursor;
                                 }

                                 // The parsed selection is also kept as the option's default
                                 // state.
                                 option.defaultChecked = option.selected;
                                 group.options.addElement(option);
                                 continue;
                              }

                              if(marker == 63) {
                                 OptionGroup optionGroup = new OptionGroup(group);
                                 short groupTag = readTag(data, cursor);
                                 cursor += tagSize(data, cursor);

                                 while(groupTag != 12 && cursor < end) {
                                    int valueLength = readLength(data, cursor);
                                    int valueStart = cursor + lengthPrefixSize(data, cursor);
                                    switch(groupTag) {
                                    case 116:
                                       optionGroup.name = decodeUtf8(data, valueStart, valueLength);
                                       break;
                                    case 146:
                                       // A level is taken only from a one-byte payload; any other
                                       // length gives 0.
                                       if(valueLength == 1) {
                                          optionGroup.level = readByte(data, valueStart);
                                       } else {
                                          optionGroup.level = 0;
                                       }
                                    }

                                    // Every group attribute, recognised or not, is skipped as a
                                    // length-prefixed payload before the next tag is read.
                                    if((cursor = valueStart + valueLength) < end) {
                                       groupTag = readTag(data, cursor);
                                       cursor += tagSize(data, cursor);
                                    }
                                 }

                                 if(groupTag == 12) {
                                    --cursor;
                                 }

                                 // Option groups share the options vector with ChoiceOption
                                 // entries, which is why index-based selection below checks the
                                 // entry type.
                                 group.options.addElement(optionGroup);
                              }
                              continue;
                           }
                           case 102: {
                              int valueLength = readLength(data, cursor);
                              int valueStart = cursor + lengthPrefixSize(data, cursor);
                              String state;
                              // A value ending in "disabled" disables the group; anything else,
                              // including empty text, enables it.
                              if((state = decodeUtf8(data, valueStart, valueLength)) != null && state.toLowerCase().endsWith("disabled")) {
                                 group.disabled = true;
                              } else {
                                 group.disabled = false;
                              }

                              cursor = valueStart + valueLength;
                              continue;
                           }
                           case 126: {
                              int valueLength = readLength(data, cursor);
                              int valueStart = cursor + lengthPrefixSize(data, cursor);
                              String state = decodeUtf8(data, valueStart, valueLength);
                              // "true" or "multiple", in any case, turns on multiple selection;
                              // any other value turns it off.
                              if(!"true".equalsIgnoreCase(state) && !"multiple".equalsIgnoreCase(state)) {
                                 group.multiple = false;
                              } else {
                                 group.multiple = true;
                              }

                              cursor = valueStart + valueLength;
                              continue;
                           }
                           case 127: {
                              int valueLength = readLength(data, cursor);
                              int valueStart = cursor + lengthPrefixSize(data, cursor);
                              group.name = decodeUtf8(data, valueStart, valueLength);
                              cursor = valueStart + valueLength;
                              continue;
                           }
                           // Tag 146 here is a bare number, so only its prefix is skipped.
                           case 146:
                              cursor += lengthPrefixSize(data, cursor);
                              continue;
                           case 201: {
                              // The group joins the first card whose id matches. The loop resets
                              // card to null on each miss, so card ends null when no id matches.
                              int groupCardId = readLength(data, cursor);
                              WmlCard card = null;
                              if(groupCardId != Integer.MIN_VALUE && group.source.cards != null) {
                                 for(int index = 0; index < group.source.cards.size() && (card = (WmlCard)group.source.cards.get(index)).id != groupCardId; ++index) {
                                    card = null;
                                 }

                                 if(card != null && card.members != null) {
                                    card.members.addElement(group);
                                 }
                              }

                              cursor += lengthPrefixSize(data, cursor);
                              continue;
                           }
                           default:
                              cursor += operandSize(data, attribute, cursor);
                              continue;
                           }
                        }

                        // Without an explicit selection the first real option is selected.
                        if(group.selected == 0) {
                           for(byte index = 0; index < group.options.size(); ++index) {
                              if(group.options.elementAt(index) instanceof ChoiceOption) {
                                 group.selected = index;
                                 break;
                              }
                           }
                        }

                        // Snapshot of the selection as parsed.
                        group.initialSelected = group.selected;
                     }

                     this.document.items.add(group);
                  } else if(element.type == 51) {
                     TlvNode node;
                     (node = new TlvNode(element.source, data)).copyFrom(element);
                     this.document.items.add(node);
                     // Nodes whose tag-218 string is "104" or "108" are additionally listed in
                     // dynamicNodes or templateNodes.
                     if(element.getString((short)218).equals("104")) {
                        this.document.dynamicNodes.addElement(node);
                     } else if(element.getString((short)218).equals("108")) {
                        this.document.templateNodes.addElement(node);
                     }
                  } else {
                     TextMessage2 input;
                     (input = new TextMessage2(this.document)).copyFrom(element);
                     // The kind chosen by type and subtype can still be replaced by tag 157 in
                     // parseInputAttributes.
                     input.kind = (byte)kind;
                     // The same attribute bytes are decoded again into input fields, and the input
                     // may be linked to a card.
                     parseInputAttributes(input, data, element.offset, element.length);
                     this.document.items.add(input);
                  }
               } else {
                  // Only subtype-2 elements take part in selection tracking, and only when the
                  // parser was built with trackSelection.
                  if(this.trackSelection && subtype == 2) {
                     String value;
                     if((value = element.getString((short)155)) != null) {
                        element.setUserData(value);
                     }

                     int level;
                     // Tag 217 equal to 1 forces level 5; otherwise MediaUtil.findKeywordIndex on
                     // the tag-155 value decides, and a level of 0 or below is never accepted.
                     if(element.getInt((short)217) == 1) {
                        level = 5;
                     } else {
                        level = MediaUtil.findKeywordIndex(value);
                     }

                     // Lower positive levels win, and a tie replaces the earlier winner. With
                     // bestLevel 3, an element at level 3 or 2 is taken and one at level 4 is not.
                     if(level > 0 && (this.bestLevel == 0 || level <= this.bestLevel)) {
                        this.bestLevel = level;
                        this.selectedValue = element.getString((short)110);

                        // formItems is pruned to entries whose tag-110 string equals the new
                        // selectedValue; index steps back after each removal so that the item
                        // shifted into its place is not skipped.
                        for(int index = 0; index < this.document.formItems.size(); ++index) {
                           Element item;
                           String itemValue = (item = (Element)this.document.formItems.elementAt(index)).getString((short)110);
                           if(!this.selectedValue.equals(itemValue)) {
                              this.document.formItems.removeElement(item);
                              --index;
                           }
                        }

                        this.document.formItems.addElement(element);
                     }
                  }

                  // Every unpromoted element lands in items, whether or not it won the selection.
                  this.document.items.add(element);
               }

               // Moves to the next record and makes the position durable for a later call.
               pos = bodyStart + size;
               this.resumePosition = pos;
            }

            return;
         } catch (ArrayIndexOutOfBoundsException e) {
            return;
         }
      }
   }

   /**
    * Fills an element from its body. For every type except 8, four varints give x, y, width and
    * height, and offset/length then mark the remaining attribute bytes. Most tags are only
    * skipped. A tag-12 marker can create a card or an option run, tag 13 holds nested child
    * records parsed recursively, and tag 156 may go to the listener.
    */
   private void parseAttributes(Element element, byte[] data, int pos, int length) {
      // Set by a tag-12 marker 95; it enables the tag-156 navigation only for attributes that come
      // after it in this element.
      boolean hasAnchor = false;
      int end = length + pos;
      int cursor;
      // Type 8 bodies have no geometry and start directly with attributes.
      if(element.type != 8) {
         element.x = readVarint(data, pos);
         cursor = pos + varintSize(data, pos);
         element.y = readVarint(data, cursor);
         pos = cursor + varintSize(data, cursor);
         element.width = readVarint(data, pos);
         cursor = pos + varintSize(data, pos);
         element.height = readVarint(data, cursor);
         pos = cursor + varintSize(data, cursor);
      }

      element.offset = pos;
      element.length = end - pos;

      while(pos < end && pos <= data.length) {
         short tagLength = tagSize(data, pos);
         short tag = readTag(data, pos);
         pos += tagLength;
         switch(tag) {
         case 12: {
            // Markers 33, 97, 101 and 105 start a card, and 58 starts an option run. Any other
            // marker is a one-byte operand, skipped normally.
            if(data[pos] != 33 && data[pos] != 97 && data[pos] != 101 && data[pos] != 105) {
               if(data[pos] == 58) {
                  ++pos;
                  pos += collectOptions(this.document.options, data, pos, end);
                  continue;
               }

               if(data[pos] == 95) {
                  hasAnchor = true;
               }

               pos += operandSize(data, tag, pos);
               continue;
            }

            // Card kind by marker: 33 gives 0, 97 gives 1, 105 gives 2 and 101 gives 3.
            WmlCard card = new WmlCard();
            switch(data[pos]) {
            case 33:
               card.kind = 0;
               break;
            case 97:
               card.kind = 1;
               break;
            case 101:
               card.kind = 3;
               break;
            case 105:
               card.kind = 2;
            }

            pos += 1;
            int remaining = end - pos;
            cursor = pos;
            // The card reads its attributes on its own cursor; pos stays after the marker byte.
            if(remaining != 0 && data.length >= cursor + remaining) {
               // The card scan runs to the end of the enclosing element, so every attribute after
               // the marker is read for the card. pos then processes the same bytes again as
               // element attributes.
               int cardEnd = remaining + cursor;

               while(cursor < cardEnd) {
                  short attribute = readTag(data, cursor);
                  int valuePos = cursor + tagSize(data, cursor);
                  switch(attribute) {
                  case 69: {
                     int valueLength = readLength(data, valuePos);
                     int valueStart = valuePos + lengthPrefixSize(data, valuePos);
                     card.url = decodeUtf8(data, valueStart, valueLength);
                     cursor = valueStart + valueLength;
                     continue;
                  }
                  case 103: {
                     int valueLength = readLength(data, valuePos);
                     int valueStart = valuePos + lengthPrefixSize(data, valuePos);
                     card.contentType = decodeUtf8(data, valueStart, valueLength);
                     cursor = valueStart + valueLength;
                     continue;
                  }
                  case 110: {
                     int valueLength = readLength(data, valuePos);
                     int valueStart = valuePos + lengthPrefixSize(data, valuePos);
                     // Tags 69 and 110 both set url, so whichever appears later wins.
                     card.url = decodeUtf8(data, valueStart, valueLength);
                     cursor = valueStart + valueLength;
                     continue;
                  }
                  case 125: {
                     int valueLength = readLength(data, valuePos);
                     int valueStart = valuePos + lengthPrefixSize(data, valuePos);
                     String method;
                     // A method string ending in "get", in any case, gives 1; everything else
                     // gives 0.
                     if((method = decodeUtf8(data, valueStart, valueLength)).toLowerCase().endsWith("get")) {
                        card.method = 1;
                     } else {
                        card.method = 0;
                     }

                     cursor = valueStart + valueLength;
                     continue;
                  }
                  case 173: {
                     int valueLength = readLength(data, valuePos);
                     int valueStart = valuePos + lengthPrefixSize(data, valuePos);
                     String flag;
                     // Only a trimmed "true" sets the flag; nothing here clears it.
                     if((flag = decodeUtf8(data, valueStart, valueLength)) != null && flag.trim().equalsIgnoreCase("true")) {
                        card.sticky = true;
                     }

                     cursor = valueStart + valueLength;
                     continue;
                  }
                  case 200:
                     cursor = valuePos + lengthPrefixSize(data, valuePos);
                     continue;
                  case 201:
                     // The id is the bare number in the prefix. Records match cards by their own
                     // tag-201 values against it.
                     card.id = readLength(data, valuePos);
                     cursor = valuePos + lengthPrefixSize(data, valuePos);
                     continue;
                  default:
                     cursor = valuePos + operandSize(data, attribute, valuePos);
                     continue;
                  }
               }
            }

            // The card is stored even when its attributes could not be read.
            this.document.cards.add(card);
            continue;
         }
         case 13: {
            // Tag 13 wraps a length-prefixed list of child records, each with tag, length and body
            // like a top-level record. Children go through this same method, so their cards and
            // options still reach the document.
            int childrenLength = readLength(data, pos);
            ByteArrayBuilder children = new ByteArrayBuilder();
            pos += lengthPrefixSize(data, pos);
            int childrenEnd = childrenLength + pos;

            while(pos < childrenEnd && pos <= data.length) {
               Element child = new Element(element.source);
               short childType = readTag(data, pos);
               int lengthPos = pos + tagSize(data, pos);
               child.type = childType;
               int childLength = readLength(data, lengthPos);
               int childStart = lengthPos + lengthPrefixSize(data, lengthPos);
               this.parseAttributes(child, data, childStart, childLength);
               // The next child starts right after this child's body, whatever the child's own
               // parse consumed.
               pos = childStart + childLength;
               children.add(child);
            }

            int count;
            // An empty list leaves children untouched rather than assigning an empty array.
            if((count = children.size()) > 0) {
               element.children = new Element[count];

               for(int index = 0; index < count; ++index) {
                  element.children[index] = (Element)children.get(index);
               }
            }
            continue;
         }
         case 156:
            // Only for a type-8 element with an earlier marker 95, and a source that has no title
            // yet, is the tag-156 text sent to the listener; otherwise it is skipped.
            if(hasAnchor && 8 == element.type && element.source.title == null) {
               int valueLength = readLength(data, pos);
               int valueStart = pos + lengthPrefixSize(data, pos);
               String text = decodeUtf8(data, valueStart, valueLength);
               this.listener.navigate(text);
               pos = valueStart + valueLength;
               continue;
            }

            pos += operandSize(data, tag, pos);
            continue;
         default:
            pos += operandSize(data, tag, pos);
            continue;
         }
      }

   }

   /**
    * Gathers FormOption entries from a run of tags 95 (value), 113 (label) and 127 (name) and
    * returns the bytes consumed. A field already set on the current option pushes that option and
    * starts a new one, so 95, 113, 95 yields two options. An option still pending at the end is
    * added only if it has a value.
    */
   private static int collectOptions(Vector options, byte[] data, int pos, int end) {
      int start = pos;
      FormOption option = new FormOption();
      short tag;

      // The run ends before a tag 12, which is left for the caller to read.
      while(pos < end && (tag = readTag(data, pos)) != 12) {
         switch(tag) {
         case 95: {
            int lengthPos = pos + tagSize(data, pos);
            int valueLength = readLength(data, lengthPos);
            int valueStart = lengthPos + lengthPrefixSize(data, lengthPos);
            if(option.value != null) {
               options.addElement(option);
               option = new FormOption();
            }

            option.value = decodeUtf8(data, valueStart, valueLength);
            pos = valueStart + valueLength;
            continue;
         }
         case 113: {
            int lengthPos = pos + tagSize(data, pos);
            int valueLength = readLength(data, lengthPos);
            int valueStart = lengthPos + lengthPrefixSize(data, lengthPos);
            if(option.label != null) {
               options.addElement(option);
               option = new FormOption();
            }

            option.label = decodeUtf8(data, valueStart, valueLength);
            pos = valueStart + valueLength;
            continue;
         }
         case 127: {
            int lengthPos = pos + tagSize(data, pos);
            int valueLength = readLength(data, lengthPos);
            int valueStart = lengthPos + lengthPrefixSize(data, lengthPos);
            if(option.name != null) {
               options.addElement(option);
               option = new FormOption();
            }

            option.name = decodeUtf8(data, valueStart, valueLength);
            pos = valueStart + valueLength;
            continue;
         }
         default:
            if(option.value != null) {
               options.addElement(option);
            }

            // Any other tag ends the run, and the tag itself is left unconsumed for the caller.
            return pos - start;
         }
      }

      if(option.value != null) {
         options.addElement(option);
      }

      return pos - start;
   }

   /**
    * Decodes an input's attribute bytes into TextMessage2 fields. Nothing is changed when the
    * range falls outside the buffer.
    */
   private static void parseInputAttributes(TextMessage2 input, byte[] data, int pos, int length) {
      if(length > 0 && data.length >= length + pos) {
         int end = length + pos;
         // Cleared first, so an input without tag 160 ends up with empty text.
         input.text = "";

         while(pos < end) {
            short tag = readTag(data, pos);
            int valuePos = pos + tagSize(data, pos);
            switch(tag) {
            case 83: {
               int valueLength = readLength(data, valuePos);
               int valueStart = valuePos + lengthPrefixSize(data, valuePos);
               String state = decodeUtf8(data, valueStart, valueLength);
               input.checked = false;
               // Only an exact "checked", in any case, sets the flag; otherwise it stays cleared.
               if(state.toLowerCase().equals("checked")) {
                  input.checked = true;
               }

               pos = valueStart + valueLength;
               continue;
            }
            case 102: {
               int valueLength = readLength(data, valuePos);
               int valueStart = valuePos + lengthPrefixSize(data, valuePos);
               pos = valueStart + valueLength;
               String state;
               // A value ending in "disabled" sets flagC; anything else clears it.
               if((state = decodeUtf8(data, valueStart, valueLength)) != null && state.toLowerCase().endsWith("disabled")) {
                  input.flagC = true;
                  continue;
               }

               input.flagC = false;
               continue;
            }
            case 127: {
               int valueLength = readLength(data, valuePos);
               int valueStart = valuePos + lengthPrefixSize(data, valuePos);
               input.name = decodeUtf8(data, valueStart, valueLength);
               pos = valueStart + valueLength;
               continue;
            }
            case 135: {
               int valueLength = readLength(data, valuePos);
               int valueStart = valuePos + lengthPrefixSize(data, valuePos);
               pos = valueStart + valueLength;
               String state;
               // A value ending in "readonly" sets flagB; anything else clears it.
               if((state = decodeUtf8(data, valueStart, valueLength)) != null && state.toLowerCase().endsWith("readonly")) {
                  input.flagB = true;
                  continue;
               }

               input.flagB = false;
               continue;
            }
            case 148: {
               int valueLength = readLength(data, valuePos);
               int valueStart = valuePos + lengthPrefixSize(data, valuePos);
               input.titleA = decodeUtf8(data, valueStart, valueLength);
               pos = valueStart + valueLength;
               continue;
            }
            case 157: {
               int valueLength = readLength(data, valuePos);
               int valueStart = valuePos + lengthPrefixSize(data, valuePos);
               input.kind = data[valueStart];
               // Kind must be a single byte below 13, otherwise it falls back to 0. Payload 0x0C
               // keeps 12 and 0x0E becomes 0.
               if(valueLength > 1 || input.kind >= 13 && input.kind != 12) {
                  input.kind = 0;
               }

               pos = valueStart + valueLength;
               continue;
            }
            case 160: {
               int valueLength = readLength(data, valuePos);
               int valueStart = valuePos + lengthPrefixSize(data, valuePos);
               input.text = decodeUtf8(data, valueStart, valueLength);
               pos = valueStart + valueLength;
               continue;
            }
            case 176: {
               int valueLength = readLength(data, valuePos);
               int valueStart = valuePos + lengthPrefixSize(data, valuePos);
               input.format = decodeUtf8(data, valueStart, valueLength);
               pos = valueStart + valueLength;
               continue;
            }
            case 201: {
               // As with groups, the input joins the first card with a matching id and also keeps
               // that card as its payload.
               int cardId = readLength(data, valuePos);
               WmlCard card = null;
               if(input.source.cards != null && cardId != Integer.MIN_VALUE) {
                  for(int index = 0; index < input.source.cards.size() && (card = (WmlCard)input.source.cards.get(index)).id != cardId; ++index) {
                     card = null;
                  }

                  if(card != null && card.members != null) {
                     card.members.addElement(input);
                     input.payload = card;
                  }
               }

               pos = valuePos + lengthPrefixSize(data, valuePos);
               continue;
            }
            default:
               // Unknown input attributes are skipped by their operand kind, which keeps pos on
               // the next tag.
               pos = valuePos + operandSize(data, tag, valuePos);
               continue;
            }
         }

      }
   }
}
