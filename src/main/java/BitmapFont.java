import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
	public static final byte ESCAPE_STOP = 0;
	public static final byte ESCAPE_CR = 1;
	public static final byte CHAR_SPACE = 2;
	
	public Image fontImage;
	
	// start positions for glyphs in the source font image
	// low 7 bits = X, upper bits = row
	public short[] glyphPositions;
	
	// glyph widths in the source image in pixels
	public byte[] glyphWidths;
	
	// glyph advances in pixels
	public byte[] glyphAdvances;
	
	// space width in pixels
	public byte spaceWidth;
	
	// glyph height
	public byte rowHeight;
	
	// Y position of the baseline in pixels
	public byte baseline;
	
	// digits in the font (e.g. numbers start from this glyph)
	public byte digitBase;
	
	// character map to convert source chars to glyph indices, does not include rendering control characters
	public byte[] charMap = new byte[255];
	
	// reverse character map
	public byte[] reverseCharMap = new byte[255];
	
	// buffer for bitmap rendering
	public byte[] scratchBuffer = new byte[50];
	
	// string data array
	public byte[] stringData;
	
	// string offsets
	public short[] stringOffsets;
	
	public BitmapFont(int fontImageID, String charWidthTableName, String charMapName) {
		try {
			fontImage = ImageLoader.loadImage(fontImageID);
			DataInputStream charWidthTableStream = new DataInputStream(getClass().getResourceAsStream(charWidthTableName));
			
			// Counts are read as unsigned bytes, so each table holds at most 255 entries.
			glyphPositions = new short[charWidthTableStream.readByte() & 0xFF];
			baseline = charWidthTableStream.readByte();
			
			glyphWidths = new byte[charWidthTableStream.readByte() & 0xFF];
			rowHeight = charWidthTableStream.readByte();
			
			int advanceCount = charWidthTableStream.readByte() & 0xFF;
			// A zero advance count makes advances share the width array, so each glyph then
			// advances by its own image width.
			glyphAdvances = (advanceCount == 0) ? glyphWidths : new byte[advanceCount];
			spaceWidth = charWidthTableStream.readByte();
			
			digitBase = charWidthTableStream.readByte();
			
			// reserved (align to 16-bit)
			charWidthTableStream.skipBytes(1);
			
			// read glyph positions in the font image
			
			for (int i = 0; i < glyphPositions.length; i++)
				glyphPositions[i] = charWidthTableStream.readShort();
			
			// read character widths
			charWidthTableStream.readFully(glyphWidths);
			
			// read glyph advances if present
			if (advanceCount != 0)
				charWidthTableStream.readFully(glyphAdvances);
			
			charWidthTableStream.close();
			
			DataInputStream charMapStream = new DataInputStream(getClass().getResourceAsStream(charMapName));
			
			// map basic characters
			
			// glyph indices start after the control codes 0-3
			int glyphs = 4;
			int gl;
			charMap[' '] = CHAR_SPACE;
			reverseCharMap[CHAR_SPACE] = ' ';
			reverseCharMap[ESCAPE_CR] = '\n';
			// Each byte read is used as an index into the 255-entry maps, so the map file may only
			// hold byte values 0 to 254.
			while ((gl = charMapStream.read()) != -1) {
				// Glyph index is 4 plus the byte's position in the map file, so the first byte
				// listed maps to glyph 4, the second to 5, and so on.
				charMap[gl] = (byte) (glyphs++);
				reverseCharMap[glyphs - 1] = (byte) gl;
			}
			
			charMapStream.close();
		} catch (IOException e) {
		}
	}
	
	public static final int [] placeValues = {
		1000000,
		100000,
		10000,
		1000,
		100,
		10,
		1
	};
	
	// skips a 4-byte header, then reads the string data and the offset table
	public final void loadStringTable(String tableDataName) {
		try {
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream(tableDataName));
			
			is.skipBytes(4);
			
			short dataSize = is.readShort();
			short offsets = is.readShort();
			
			stringData = new byte[dataSize];
			is.readFully(stringData);
			
			stringOffsets = new short[offsets];
			
			for (int i = 0; i < stringOffsets.length; i++)
				stringOffsets[i] = is.readShort();
			
			// clean up
			is.close();
		} catch (Exception e) {
		}
	}
	
	public final int formatMinutesSeconds(int mins, int secs, byte [] timer, int start) {
		// Minutes
		int pos = start;
		
		// Values under ten get a leading zero so the field is always two glyphs wide; 7 becomes
		// "07".
		if (mins < 10) {
			timer[pos++] = charMap['0'];
			formatInt(mins, timer, pos++);
		} else {
			formatInt(mins, timer, pos);
			// Values of ten or more are assumed to take exactly two digits; 100 and above would
			// write a third digit that the next colon overwrites.
			pos += 2;
		}
		
		timer[pos++] = charMap[':'];
		
		// Seconds
		if (secs < 10) {
			timer[pos++] = charMap['0'];
			formatInt(secs, timer, pos++);
		} else {
			formatInt(secs, timer, pos);
			pos += 2;
		}
		
		return pos;
	}
	
	public final int formatHoursMinutesSeconds(int hours, int minutes, int seconds, byte[] result, int resultStart) {
		int pos = resultStart;
		
		// Hour
		if (hours < 10) {
			result[pos++] = charMap['0'];
			formatInt(hours, result, pos++);
		} else {
			formatInt(hours, result, pos);
			pos += 2;
		}
		
		result[pos++] = charMap[':'];
		
		return formatMinutesSeconds(minutes, seconds, result, pos);
	}
	
	public final int formatInt(int val, byte [] buf, int start) {
		int pos = start;
		
		// Handle negative values
		if (val < 0) {
			val = -val;
			
			buf[pos] = charMap['-'];
			pos++;
		}
		
		// Values of ten million or more write nothing but a possible minus sign and return at
		// once.
		if (val >= placeValues[0] * 10)
			return pos;
		
		boolean digitSet = false;
		
		// Leading zeros are skipped until the first nonzero digit; the last place always emits, so
		// zero prints as a single digit.
		for (int i = 0; i < placeValues.length; i++) {
			buf[pos] = 0;
			if (val >= placeValues[i]) {
				digitSet = true;
				
				while (val >= placeValues[i]) {
					val -= placeValues[i];
					buf[pos]++;
				}
			} else if (i == placeValues.length - 1)
				digitSet = true;
			
			if (digitSet) {
				// Digit glyphs are laid out in order from digitBase, so the digit count plus
				// digitBase gives its glyph.
				buf[pos] += digitBase;
				pos++;
			}
		}
		
		// null-terminate
		buf[pos] = 0;
		
		return pos;
	}
	
	// draws a null-terminated glyph string, at most 'length' entries
	public final void drawGlyphs(Graphics g, int x, int y, byte [] str, int length) {
		int nextX = x;
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		
		// Drawing stops at the right screen edge, at the array end, after 'length' entries, or at
		// any control code other than a space.
		for (int i = 0; nextX < TwentyFour.screenWidth && i < str.length && length != i; i++) {
			int charID = str[i] & 0xFF;
			
			if (charID >= 4) { // glyph?
				// skip control codes
				charID -= 4;
				
				// set clip for current glyph
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(nextX, y, glyphWidths[charID], rowHeight);
				
				// Low 7 bits of the packed position give the glyph's X in the image, so shifting
				// the image left by that X brings the glyph to nextX.
				int glyphOffset = nextX - (glyphPositions[charID] & 0x7F);
				
				// Upper bits give the glyph's row; each row is rowHeight tall, so row 2 with
				// height 12 lifts the image by 24 pixels, plus the baseline offset.
				g.drawImage(fontImage, glyphOffset, y - baseline - (( (glyphPositions[charID] & ~0x7F) >> 7) * rowHeight), Graphics.LEFT | Graphics.TOP);
								
				nextX += glyphAdvances[charID];
			} else if (charID == CHAR_SPACE)
				nextX += spaceWidth;
			else
				break;
			

		}
		
		// restore original clip
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	// draws string 'stringID' from the string table
	public final void drawStringById(Graphics g, int x, int y, int stringID) {
		int nextX = x;
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();

		// Only a control code or the screen edge ends the loop, so every table string must end in
		// a code below 4 other than a space.
		for (int i = 0; nextX < TwentyFour.screenWidth; i++) {
			int charID = stringData[stringOffsets[stringID] + i] & 0xFF;
			if (charID >= 4) { // glyph?
				// skip control codes
				charID -= 4;
				
				// set clip for current glyph
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(nextX, y, glyphWidths[charID], rowHeight);

				int glyphOffset = nextX - (glyphPositions[charID] & 0x7F);
				
				g.drawImage(fontImage, glyphOffset, y - baseline - (( (glyphPositions[charID] & ~0x7F) >> 7) * rowHeight), Graphics.LEFT | Graphics.TOP);
				
				nextX += glyphAdvances[charID];
			} else if (charID == CHAR_SPACE) {
				nextX += spaceWidth;
			} else
				break;
		}

		// restore original clip
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	// maps the text to glyphs and draws it
	public final void drawText(Graphics g, int x, int y, StringBuffer text) {
		int in = 0;
		
		for (in = 0; in < text.length(); in++)
			scratchBuffer[in] = charMap[text.charAt(in)];
		
		scratchBuffer[in] = 0;
		
		// Drawing ends at the terminator written just above, not at the buffer length.
		drawGlyphs(g, x, y, scratchBuffer, scratchBuffer.length);
	}
	
	// maps the text to glyphs and draws it
	public final void drawText(Graphics g, int x, int y, String text) {
		int in = 0;
		
		for (in = 0; in < text.length(); in++)
			scratchBuffer[in] = charMap[text.charAt(in)];
		
		scratchBuffer[in] = 0;
		
		drawGlyphs(g, x, y, scratchBuffer, scratchBuffer.length);
	}
	
	public final int measureString(String str) {
		int in = 0;
		
		for (in = 0; in < str.length(); in++)
			scratchBuffer[in] = charMap[str.charAt(in)];
		
		scratchBuffer[in] = 0;
		
		return measureBytes(scratchBuffer);
	}
	
	// returns the width in pixels of the text as drawn by drawText
	public final int measureText(StringBuffer str) {
		int in = 0;
		
		for (in = 0; in < str.length(); in++)
			scratchBuffer[in] = charMap[str.charAt(in)];
		
		scratchBuffer[in] = 0;
		
		return measureBytes(scratchBuffer);
	}
	
	public final int measureBytes(byte [] data) {
		int nextX = 0;
		
		try {
			for (int i = 0; i < data.length; i++) {
				int charID = data[i] & 0xFF;
				
				if (charID >= 4) {
					// skip control codes
					charID -= 4;
					
					nextX += glyphAdvances[charID];
				} else if (charID == CHAR_SPACE)
					nextX += spaceWidth;
				else
					break;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		
		return nextX;
	}
	
	public final int measureStringById(int stringID) {
		int nextX = 0;
		
		// Like drawStringById, this relies on a control-code terminator in the string data.
		for (int i = 0; ; i++) {
			int charID = stringData[stringOffsets[stringID] + i] & 0xFF;
			if (charID >= 4) { // glyph?
				// skip control codes
				charID -= 4;
				
				nextX += glyphAdvances[charID];
			} else if (charID == CHAR_SPACE) {
				nextX += spaceWidth;
			} else
				break;
		}

		return nextX;
	}
	
	// returns next index in 'inputString' after the last character that can be written to 'outputString' on this line, or -1 at the end
	// start = index in 'inputString', startX = starting x in pixels
	// breaks on ESCAPE_CR, ESCAPE_STOP, or when the line reaches 'maxWidth' (then at the last space)
	public final int wrapLine(int start, int startX, int maxWidth, byte [] outputString, byte [] inputString) {
		int nextX = startX;
		int outindex = 0;
		int lastspaceoutindex = 0;
		// below start until a space is seen on this line
		int lastspaceinindex = start - 1;

		// Output index tracks input one-to-one, so outputString must be at least as long as the
		// consumed input plus a terminator.
		for (int i = start; i < inputString.length; i++) {
			int charID = (inputString[i] & 0xFF);

			if (charID >= 4) { // glyph?
				nextX += glyphAdvances[charID - 4];
				
				outputString[outindex] = (byte) charID;
			} else if (charID == CHAR_SPACE) {
				nextX += spaceWidth;

				// A space that reaches the limit ends the line there, and the next line starts
				// after it.
				if (nextX >= maxWidth) {
					outputString[outindex] = ESCAPE_STOP;
					return i + 1;
				} else {
					lastspaceinindex = i;
					lastspaceoutindex = outindex;
					
					outputString[outindex] = (byte) charID;
				}
			} else if (charID == ESCAPE_CR) {
				outputString[outindex] = ESCAPE_STOP;

				return i + 1;
			} else if (charID == ESCAPE_STOP) {
				outputString[outindex] = ESCAPE_STOP;
				return -1;
			}
			
			// The line breaks at the last space seen; with no space yet the word is cut before this
			// character, which starts the next line.
			if (nextX >= maxWidth) {
				if (lastspaceinindex < start) {
					outputString[outindex] = ESCAPE_STOP;
					return i;
				}
				outputString[lastspaceoutindex] = ESCAPE_STOP;
				
				return lastspaceinindex + 1;
			}
			
			outindex++;
		}
		
		outputString[outindex] = ESCAPE_STOP;

		return -1;
	}
	
	// same as wrapLine, but replaces field escapes (>= 0xF0) with the glyphs of substTable[0]
	public final int wrapLineWithSubstitutions(int start, int startX, int maxWidth, byte [] outputString, byte [] inputString, byte [][] substTable) {
		int nextX = startX;
		int charID = 0;
		int subst = 0;
		int outindex = 0, lastspaceinindex = start - 1, lastspaceoutindex = 0;
		
		for (int i = start; i < inputString.length; i++) {
			try {
				charID = (inputString[i] & 0xFF);
			} catch (Exception e) {
			}

			if (charID == CHAR_SPACE) {
				nextX += spaceWidth;

				if (nextX >= maxWidth) {
					try {
						outputString[outindex] = ESCAPE_STOP;
					} catch (Exception e) {
					}
					return i + 1;
				} else {
					lastspaceinindex = i;
					lastspaceoutindex = outindex;

					try {
						outputString[outindex] = (byte) charID;
					} catch (Exception e) {
					}
				}
			}
			
			else if (charID >= 0xF0) { // text field escape?
				// Substitution glyphs are copied until a code below 4 or the end of substTable[0];
				// which escape was hit does not matter.
				for (int iSubst = 0; iSubst < substTable[0].length; iSubst++) {
					try {
						subst = substTable[0][iSubst] & 0xFF;
					} catch (Exception e) {
					}
					if (subst < 4)
						break;
					
					try {
						nextX += glyphAdvances[subst - 4];
					} catch (Exception e) {
					}
					
					try {
						outputString[outindex] = (byte) subst;
					} catch (Exception e) {
					}
					
					// if we exceed the maximum width; with no space on the line yet the word is cut
					// before this field, unless the field starts the line
					if (nextX >= maxWidth) {
						if (lastspaceinindex < start && i > start) {
							outputString[outindex - iSubst] = ESCAPE_STOP;
							return i;
						}
						try {
							outputString[lastspaceoutindex] = ESCAPE_STOP;
						} catch (Exception e) {
						}
						
						return Math.max(lastspaceinindex, start) + 1;
					}
					
					outindex++;
				}
				
				// Skips the shared width check and output advance below, since the substitution
				// loop already did both per glyph.
				continue;
			} else if (charID == ESCAPE_CR) {
				outputString[outindex] = ESCAPE_STOP;
				return i + 1;
			} else if (charID == ESCAPE_STOP) {
				outputString[outindex] = ESCAPE_STOP;
				return -1;
			} else if (charID >= 4) { // glyph?
				nextX += glyphAdvances[charID - 4];
				
				outputString[outindex] = (byte) charID;
			}

			// With no space on the line yet the word is cut before this character.
			if (nextX >= maxWidth) {
				if (lastspaceinindex < start) {
					outputString[outindex] = ESCAPE_STOP;
					return i;
				}
				outputString[lastspaceoutindex] = ESCAPE_STOP;

				return lastspaceinindex + 1;
			}
			
			outindex++;
		}
		
		outputString[outindex] = ESCAPE_STOP;
		return -1;
	}
}
