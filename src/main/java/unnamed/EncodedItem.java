/*
 * Holds one form item's properties as a packed byte buffer and lays out a page's items in pixel
 * rows. Each record in data is an id followed by a value, and Props.typeOf derives the value's
 * shape from the id. getBoolean and getString walk the buffer record by record, skipping the
 * records they don't want with Props.valueSize, and encode builds such a buffer from string pairs.
 * layout turns each item's row number, width and x into pixels, splits wrapped text items into
 * EncodedItem parts built through encode, and shifts later rows down. It also collects the
 * selectable items into the shared layoutItems.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class EncodedItem extends FormItem {
	private byte[] data;
	
	/**
	 * Row height in pixels: the style font height plus 12, fixed when the class loads. layout
	 * multiplies 1-based row numbers by it.
	 */
	public static int itemHeight = Style.getFont().getHeight() + 12;
	
	/**
	 * Selectable items, appended by layout in page order; the vector is static, so it is shared by
	 * every page, and this class never clears it.
	 */
	public static Vector layoutItems = new Vector();
	
	public EncodedItem(Page c, byte[] d) {
		super(c);
		data = d;
	}
	
	/**
	 * Compares each record's id with p and skips a mismatch by its value size. The first match is
	 * read according to the type of p, and an id that is never found gives false.
	 */
	public final boolean getBoolean(short p) {
		for (int i = 0; i < data.length;) {
			short npid = Props.readId(data, i);
			i += Props.idSize(data, i);
			if (p == npid) {
				switch (Props.typeOf(p)) {
					// A length-prefixed value counts as true only when it holds exactly one
					// nonzero byte; any other length gives false.
					case 0:
						int count = Props.readLength(data, i);
						i += Props.lengthSize(data, i);
						byte b;
						if (count == 1) {
							b = data[i];
							if (b != 0)
								return true;
							else
								return false;
						}
						return false;
					case 1:
						if (data[i]!=0)
							return true;
						else
							return false;
					case 2:
						if (Props.readShort(data, i)!=0)
							return true;
						else
							return false;
					case 4:
						if (Props.readInt(data, i)!=0)
							return true;
						else
							return false;
					// Types with no boolean reading, such as 3, are skipped and the scan goes on.
					// A later record with the same id is skipped the same way, so the result is
					// false.
					default:
						// значение неизвестного типа пропускается
						i += Props.valueSize(data, npid, i);
						continue;
				}
			} else {
				i += Props.valueSize(data, npid, i);
			}
		}
		return false;
	}
	
	/**
	 * Returns null when p is not a type-0 property or no record carries it; otherwise it returns
	 * the first matching value.
	 */
	public final String getString(short p) { 
		// проверка на соответствие поддерживаемым типам
		int type = Props.typeOf(p);
		if ( type != 0 ) {
			return null;
		}
		for (int i = 0; i < data.length;) {
			short npid = Props.readId(data, i);
			i += Props.idSize(data, i);
			if (p == npid) {
				// у нас строка
				int count = Props.readLength(data, i);
				i += Props.lengthSize(data, i);
				// The value bytes are copied out, and Props.decode is handed the copy rather than
				// data.
				byte[] chunk = new byte[count];
				
				System.arraycopy(data, i, chunk, 0, count);
				Props.decode(chunk);
				// Stays empty if the platform rejects UTF-8, so that case yields "" instead of
				// null.
				String value = "";
				try {
					value = new String(chunk, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				return value;
			} else {
				i += Props.valueSize(data, npid, i);
			}
		}
		return null;
	}
	
	/**
	 * For items of type 50, property 157 always reads as 0. Every other lookup goes to
	 * Props.findInt over the whole buffer, from offset 0 to data.length.
	 */
	public final int getInt(short p) {
		if ((type==50) && (p==157)) {
			return 0;
		} else {
			return Props.findInt(type, p, 0, data.length, data);
		}
	}
	
	/**
	 * Serialises id-to-string pairs into the record format the getters read: each key is parsed to
	 * a short from its string form, and each value is parsed according to its type. Hashtable
	 * enumeration order is unspecified, and the getters cope with that because they search by id.
	 * A non-numeric key or numeric value throws NumberFormatException, and an IOException makes
	 * the method return null.
	 */
	public static byte[] encode(Hashtable from) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
	    	Enumeration elements = from.keys();
	    	while (elements.hasMoreElements()) {
	    		Object key = elements.nextElement();
	    		short id = Short.parseShort(key + "");
	    		String val = (String)from.get(key);
	    		// writeByte keeps only the low 8 bits of the id.
	    		dos.writeByte(id);
	    		// An id whose type has no case below is written as its id byte alone.
	    		switch (Props.typeOf(id)) {
		    		case 0:
		    			byte[] content;
						content = val.getBytes("UTF-8");
		    			int length = content.length;
						// A string is written as a 0xff marker byte, a four-byte length, and then
						// the UTF-8 bytes.
						dos.writeByte(0xff);
		    			dos.writeInt(length);
		    			dos.write(content);
		    			break;
		    		case 1:
		    			int ival = Integer.parseInt(val);
		    			dos.writeByte(ival);
		    			break;
		    		case 2:
		    			int sval = Integer.parseInt(val);
		    			dos.writeShort(sval);
		    			break;
		    		// Type 3 puts the same 0xff marker as strings do before a four-byte int.
		    		case 3:
		    			int lval = Integer.parseInt(val);
		    			dos.writeByte(0xff);
		    			dos.writeInt(lval);
		    			break;
		    		case 4:
		    			int nval = Integer.parseInt(val);
		    			dos.writeInt(nval);
		    			break;
	    		}
	    	}
    		return baos.toByteArray();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		 try { dos.close(); } catch (Exception ignored) {}
    		 try { baos.close(); } catch (Exception ignored) {}
    	}
    	return null;
    	
	}
	
	/**
	 * Returns the page height in pixels. rAll starts as the last item's y, still a 1-based row
	 * number at this point, and grows by one for each extra line of wrapped text. Example: with
	 * itemHeight 20, a last item on row 6 and one text item wrapping into 3 lines, rAll becomes 8
	 * and the result is 160.
	 */
	public static int layout(Page c) {
		int rAll = ((FormItem)c.items.elementAt(c.items.size()-1)).y;
    	ItemStack itemStack = new ItemStack();
    	Hashtable props = new Hashtable();
    	int p;
    	for (int index = 0; index < c.items.size(); index++) {
    		FormItem frm = (FormItem)c.items.elementAt(index);
    		int base = frm.width;
    		// 1001..1100 - проценты от ширины экрана, больше 1100 - пиксели со смещением 1100
    		p=base;
    		// Example with a 240-pixel-wide screen: a value of 1050 gives 120 pixels, and 1150
    		// gives 50.
    		if (p>1000) {
				p=(p <= 1100)?((p-1000) * ScreenInfo.width) / 100:p - 1100;
				base=p;
			}
    		p=frm.x;
    		if (p>1000) {
				p=(p <= 1100)?((p-1000) * ScreenInfo.width) / 100:p - 1100;
				frm.x=p;
			}
    		if (frm.height == 1001) {
    			// A type-3 text item with height 1001 gets its height from wrapping its property
    			// 155 text to the converted width.
    			if (frm.type == 3) {
    				// текст делится на строки по ширине элемента
    				String origValue = frm.getString((short)155);
    				Vector values = Utils.wrapText(origValue, Style.getFont(), base, -1);
    				if (values.size()>1) {
    					frm.parts = new EncodedItem[values.size()];
	    				for (int i = 0; i < values.size(); i++) {
	    					props.clear();
	    					String value = new String((char[])values.elementAt(i));
	    					props.put("155", value);
	    					// из свойств строки сохраняется только цвет
	    					if (frm.getInt((short)7)!=0) {
	    						props.put("7", frm.getInt((short)7) + "");
	    					}
	    							
	    					FormItem item = new EncodedItem(c, encode(props));
	    					int w = Style.getFont().stringWidth(value);
	    					item.x = frm.x;
	    					item.width = w;
	    					item.height = itemHeight;
	    					// Parts are placed from the item's row, which is still 1-based here.
	    					// With frm.y 3 and itemHeight 20, part 0 sits at 40 and part 1 at 60.
	    					item.y = itemHeight * (frm.y + i - 1);
	    					item.type = 3;
	    					
	    					frm.parts[i] = item;
	    				}
	    				
	    				// Each extra line adds one row to the page total and to every later item
	    				// that is not on this item's row.
	    				rAll = rAll + (values.size() - 1);
	    				
	    				frm.height = itemHeight * values.size();
	    				
	        			// элементы на следующих строках сдвигаются вниз
	        			for (int i = index + 1; i < c.items.size(); i++) {
	        				if (((FormItem)c.items.elementAt(i)).y != frm.y) {
	        					((FormItem)c.items.elementAt(i)).y = ((FormItem)c.items.elementAt(i)).y + (values.size() - 1);
	        				}
	        			}
        			} else {
        				frm.height = itemHeight;
        			}
    			}
    			
        		// When property 12 equals 2, the item is centred vertically in its row; otherwise
        		// it sits at the top of the row.
        		if (frm.getInt((short)12) == 2) {
        			frm.y = ((frm.y-1)*itemHeight) + (itemHeight - frm.height) / 2;
        		} else {
        			frm.y = ((frm.y-1)*itemHeight);
        		}
        		
        		// The stack holds the run of 1002 items just before this one, so index-i reaches
        		// each of them. They take this item's height, and only here are their rows
        		// converted to pixel y.
        		if (itemStack.size()>0) {
        			// собранные перед ним элементы получают его высоту
        			for (int i = 1; i <= itemStack.size(); i++) {
	        			((FormItem)c.items.elementAt(index-i)).height = frm.height;
	        			((FormItem)c.items.elementAt(index-i)).y = ((FormItem)c.items.elementAt(index-i)).y - 1;
	        			((FormItem)c.items.elementAt(index-i)).y = ((FormItem)c.items.elementAt(index-i)).y * itemHeight;
        			}
        			itemStack.clear();
        		}
        		
    		} else if (frm.height == 1002) {
    			// The first 1002 item gathers the whole run.
    			if (itemStack.size()==0) {
        			// собираем подряд идущие элементы 1002
	            	for (int s = index; s < c.items.size(); s++) {
	            		if (!(((FormItem)c.items.elementAt(s)).height==1002)) {
	            			break;
	            		};
	            		itemStack.push(c.items.elementAt(s));
	            	}
        		}
    		} else if (frm.height == 1003) {
    			// Height 1003 is derived from the previous item. Example with font height 8
    			// (itemHeight 20): if the previous item is taller than 20, the height becomes 14
    			// and is centred on the previous item's height; otherwise it becomes the previous
    			// height minus 6 and is centred in one row.
    			if (((FormItem)c.items.elementAt(index-1)).height>itemHeight) {
    				frm.height = itemHeight - (itemHeight - Style.getFont().getHeight()) / 2;
    				frm.y = ((frm.y-1)*itemHeight) + (((FormItem)c.items.elementAt(index-1)).height - frm.height) / 2;
    			} else {
    				frm.height = ((FormItem)c.items.elementAt(index-1)).height - (itemHeight - Style.getFont().getHeight()) / 2;
    				frm.y = ((frm.y-1)*itemHeight) + (itemHeight - frm.height) / 2;
    			}
    		} else {
    			// остальные выравниваются по центру строки
    			frm.y = ((frm.y-1)*itemHeight) + (itemHeight - frm.height) / 2;
    		}
    		// The converted width is stored only now, after the wrapping step has used it.
    		frm.width = base;
    		if (frm.isSelectable()) {
    			layoutItems.addElement(frm);
    		}
    	}
    	int allRows = rAll;
    	int pixels = itemHeight * allRows;
    	return pixels;
	}
}
