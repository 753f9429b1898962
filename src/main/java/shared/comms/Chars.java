package shared.comms;

/**
 * This class holds various special delimiter characters.
 */
public class Chars {
		/**
		 * All marks lie in 246-255, so under the ISO-8859-1 server encoding each one is one byte
		 * of the same value, and text using them round-trips unchanged through the socket.
		 */
		public static final char RM = 255;  // EBCDIC Dec 255 <ff> Repeat Marker	
		public static final char AM = 254;  // EBCDIC Dec 254 <fe> Attribute Mark
		public static final char VM = 253;  // EBCDIC Dec 253 <fd> Value Mark
		public static final char SVM = 252; // EBCDIC Dec 252 <fc> Sub Value Mark
		public static final char TM = 251;  // EBCDIC Dec 251 <fb> Text Mark 
		public static final char AR = 250;  // EBCDIC Dec 250 <fa> Array Delimiter
		public static final char NL = 249;  // EBCDIC Dec 249 <f9> New Line
		public static final char SB = 248;  // EBCDIC Dec 248 <f8> Stream Break may be important
		public static final char DA = 247; // EBCDIC Dec 247 <f7> Data Attribute character may be important DA character type U27
		public static final char NC = 246;  // EBCDIC Dec 246 <f6> No Contents Dump character (used for fake spaces) sp character type U31
		public static final char ESC = 27;  // Dec 027 <1b> Escape
		public static final char C128 = 128;  //U16
}
