/*
 * Edits a short string with phone-keypad multi-tap entry. handleKey maps the key codes '0'–'9' and
 * '#' to rows of keys and '*' to the case toggle. pressKey either inserts a new character after
 * the cursor or, when the same key is pressed again within one second, cycles the character at the
 * cursor through that key's row. cursor is the index of the character being edited, with -1
 * meaning before the first one; the move methods change it and end any multi-tap sequence.
 * drawInput renders the text with a blinking cursor line after the cursor's character, and
 * drawModeLabel shows the case mode.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextInput
{
	/**
	 * Row i is the cycle for one key: '2' uses row 1 (a, b, c, 2), '#' uses row 9 and '0' uses row
	 * 10.
	 */
	public char[][] keys =
	{ 
		{ '-', '1' }, 
		{ 'a', 'b', 'c', '2' }, 
		{ 'd', 'e', 'f', '3' },
		{ 'g', 'h', 'i', '4' }, 
		{ 'j', 'k', 'l', '5' }, 
		{ 'm', 'n', 'o', '6' }, 
		{ 'p', 'q', 'r', 's', '7' },
		{ 't', 'u', 'v', '8' }, 
		{ 'w', 'x', 'y', 'z', '9' }, 
		{ '_' }, 
		{ '0' } 
	};
	
	/**
	 * Key code that deletes the character at the cursor instead of typing.
	 */
	public int clearKey = -8; 
	public long blinkInterval = 250;
	/**
	 * Once the text reaches this length, new keys stop inserting and overwrite instead.
	 */
	public int maxLength = 10; 
	
	public String text;
	
	private int cursor;
	private boolean cursorVisible;
	private long blinkStamp;
	private char currentChar;
	private int charIndex;
	private int lastKey;
	private long lastKeyTime;
	private boolean upperCase;
	
	public TextInput(String text)
	{
		this.text = text;
		// A null or empty start becomes "_", so the cursor always starts on a character.
		if (this.text == null || "".equals(this.text)) this.text = "_";
		cursor = this.text.length()-1;
		cursorVisible = true;
		blinkStamp = System.currentTimeMillis();
		loadCurrentChar();
		charIndex = 0;
		// -1 matches no row, so the first press always starts a new character.
		lastKey = -1;
		lastKeyTime = System.currentTimeMillis();
		upperCase = false;
	}
	
	public int handleKey(int key)
	{
		if (key != 0)
		{
			if (key == clearKey)
			{
				deleteChar();
			}
			else
			{
				switch (key)
				{
					case '1':
					{
						pressKey(0);
					}	break;
					
					case '2':
					{
						pressKey(1);
					}	break;
					
					case '3':
					{
						pressKey(2);
					}	break;
					
					case '4':
					{
						pressKey(3);
					}	break;
					
					case '5':
					{
						pressKey(4);
					}	break;
					
					case '6':
					{
						pressKey(5);
					}	break;
					
					case '7':
					{
						pressKey(6);
					}	break;
					
					case '8':
					{
						pressKey(7);	
					}	break;
					
					case '9':
					{
						pressKey(8);
					}	break;
					
					case '0':
					{
						pressKey(10);
					}	break;
					
					case '#':
					{
						pressKey(9);
					}	break;
					
					case '*':
					{
						upperCase = !upperCase;
					}	break;
				}
			}
		}
		
		// Always returns 0; the key's effect shows only in text and cursor.
		return 0;
	}
	
	public void drawInput(Graphics g, int x, int y, int justify, int color, int cursorColor)
	{
		Font font = g.getFont();
		
		// calculate alignment
		
		int strW = font.stringWidth(text);
		// Shifts the left edge so the text ends at x for RIGHT or is centred on x for HCENTER; any
		// other value keeps it left aligned.
		int realX = x;
		
		switch (justify)
		{
			case Graphics.RIGHT:
			{
				realX -= strW;
			}	break;
			
			case Graphics.HCENTER:
			{
				realX -= strW >> 1;
			}	break;
		}
		
		// draw the string
		
		g.setColor(color);
		g.drawString(text, realX, y, Graphics.LEFT | Graphics.TOP);
		
		// draw cursor
		
		if (cursorVisible)
		{
			// The line sits right after the cursor's character; with cursor -1 the substring is
			// empty and the line is at the left edge.
			int cursorX = realX + font.stringWidth(text.substring(0, cursor+1));
			g.setColor(cursorColor);
			g.drawLine(cursorX, y-1, cursorX, (y-1) + font.getHeight()+1);
		}
		
		// blink?
		
		long currTime = System.currentTimeMillis();
		// The blink state flips only inside drawInput, so the cursor blinks only while this is
		// drawn each frame.
		if (currTime - blinkStamp > blinkInterval)
		{
			blinkStamp = currTime;
			cursorVisible = !cursorVisible;
		}
	}
	
	public void drawModeLabel(Graphics g, int x, int y, int anchor, int fontColor)
	{
		String mode = (upperCase ? "ABC" : "abc");
		g.setColor(fontColor);
		g.drawString(mode, x, y, anchor);
	}
	
	private void loadCurrentChar()
	{
		try
		{
			// A cursor of -1 makes charAt throw; the catch keeps the previous currentChar.
			currentChar = text.charAt(cursor);
			// Subtracting 32 turns a lower-case ASCII letter into upper case, so 'b' becomes 'B'.
			if (upperCase && currentChar >= 'a' && currentChar <= 'z') currentChar = (char)(currentChar - 32);
		}
		catch (Exception ex) { }
	}
	
	private void writeCurrentChar()
	{
		char[] textArray = text.toCharArray();
		if (upperCase && currentChar >= 'a' && currentChar <= 'z') currentChar = (char)(currentChar-32);
		textArray[cursor] = currentChar;
		text = new String(textArray);
	}
	
	private void deleteChar()
	{
		// shift everything right of the cursor left
		
		try
		{
			// Builds the text without the character at the cursor, then moves the cursor back one;
			// with cursor -1 or empty text the array work throws and the catch leaves everything
			// unchanged.
			char[] textArray = new char[text.length()-1];
			
			for (int i = 0; i < cursor; ++i)
				textArray[i] = text.charAt(i);
			
			for (int i = cursor; i < textArray.length; ++i)
				textArray[i] = text.charAt(i+1);

			text = new String(textArray);
			--cursor;
			loadCurrentChar();
		}
		catch (Exception ex) { }
	}
	
	private void insertChar(int key, int side)
	{
		try
		{
			// Copies the text with one new character at index side, taken from
			// keys[key][charIndex] and upper-cased when that mode is on.
			char[] textArray = new char[text.length()+1];
			
			for (int i = 0; i < side; ++i)
				textArray[i] = text.charAt(i);
			
			textArray[side] = keys[key][charIndex];
			if (upperCase && textArray[side] >= 'a' && textArray[side] <= 'z') textArray[side] = (char)(textArray[side]-32);
			
			for (int i = side+1; i < textArray.length; ++i)
				textArray[i] = text.charAt(i-1);
			
			text = new String(textArray);
			loadCurrentChar();
		}
		catch (Exception ex) { }
	}
	
	private void pressKey(int key)
	{
		// reset key repetition sequence if too much time has elapsed
		
		if (System.currentTimeMillis() - lastKeyTime > 1000) lastKey = -1;
		lastKeyTime = System.currentTimeMillis();
		
		// insert new letter if incremented out of key repetition
		
		if (key != lastKey)
		{
			// Example: for text "_" with cursor 0, pressing '2' inserts at 1, giving "_a" with
			// cursor 1. Pressing '2' again within a second skips this block and rewrites index 1
			// to 'b', then 'c', then '2', then 'a' again.
			charIndex = 0;
			// At maxLength a new key press overwrites the character at the cursor instead of
			// inserting; before the first character it overwrites the first.
			if (text.length() < maxLength)
			{
				insertChar(key, cursor+1);
				cursor++;
			}
			else if (cursor < 0) cursor = 0;
		}
		
		// inc char within repetition key buffer
		
		if (charIndex > keys[key].length-1) charIndex = 0;
		currentChar = keys[key][charIndex];
		if (upperCase && currentChar >= 'a' && currentChar <= 'z') currentChar = (char)(currentChar-32);
		// charIndex now points at the next character in the row, wrapping to 0 after the last, so
		// the next repeat of this key moves on.
		++charIndex;
		if (charIndex > keys[key].length-1) charIndex = 0;
		writeCurrentChar();
		lastKey = key;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void moveCursorLeft()
	{
		// Stops at -1, the position before the first character.
		if (cursor >= 0) { cursor--; loadCurrentChar(); }
		lastKey = -1;
	}
	
	public void moveCursorRight()
	{
		// Stops at the last character; both moves end the multi-tap sequence, so the next key
		// press types a new character.
		if (cursor < text.length()-1) { cursor++; loadCurrentChar(); }
		lastKey = -1;
	}
}
