/*
 * Collects typed trace parameters in the order they are added and turns them into a MIB SDK
 * message-parts object whose total size is kept near MAX_TRACE_LEN. Each add method wraps a value
 * in a BasePart subclass that knows its size in bytes and how to write itself into the MIB object.
 * getMibSDKMessageParts first lowers the size limits of bytes parameters, walking from the last
 * part backwards. It then either writes every part under those limits or, if the budget is still
 * exceeded, scales all parts by one shared ratio. The built result is cached until clear() empties
 * the parts.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.trace.MessageParts;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class MessagePartsImpl implements MessageParts {

	/**
	 * Ordered list of parts with size totals, read by the shrinking and scaling logic of the outer
	 * class.
	 */
	private class AtlasMessageParts extends LinkedList<BasePart> {
        private static final long serialVersionUID = 8968712342L;

        /**
         * Returns an iterator over a reversed copy built by inserting each element at the head, so
         * parts are visited last-added first and later changes to the list do not affect the walk.
         */
        public Iterator<BasePart> reverseIterator() {
			List<BasePart> reverse = new LinkedList<BasePart>();
			Iterator<BasePart> it = this.iterator();
				while (it.hasNext())
					reverse.add(0, it.next());

			return reverse.iterator();
		}

		protected int getSizeInBytes() {
			int result = 0;
			for (BasePart bp: this)
				result += bp.getSizeInBytes();

			return result;
		}

		/**
		 * Sums each part's limit; getMaxSize sets an unset limit to the current size, so this
		 * equals getSizeInBytes until setMaxSize has lowered some part.
		 */
		protected int getMaxSizeInBytes() {
			int result = 0;
			for (BasePart bp: this)
				result += bp.getMaxSize();

			return result;
		}

		/**
		 * Together with getSizeOfNonBytesParameters this splits getSizeInBytes by
		 * isBytesParameter, so the two sums add up to it.
		 */
		protected int getSizeOfBytesParameters() {
			int result = 0;
			for (BasePart bp: this)
				if (isBytesParameter(bp))
					result += bp.getSizeInBytes();

			return result;
		}

		protected int getSizeOfNonBytesParameters() {
			int result = 0;
			for (BasePart bp: this)
				if (!isBytesParameter(bp))
					result += bp.getSizeInBytes();

			return result;
		}

		/**
		 * A part counts as bytes data when it exceeds MAX_NON_BYTES_LEN or is one of the four
		 * listed types; a StringPartWOPassword that is not a StringPart qualifies only by size.
		 */
		private boolean isBytesParameter(BasePart bp) {
			return bp.getSizeInBytes() > MAX_NON_BYTES_LEN ||
				bp instanceof StringPart ||
				bp instanceof BytesStringPart ||
				bp instanceof BytesCharPart ||
				bp instanceof OctetstringPart;
		}
	} // AtlasMessageParts class

	/**
	 * Byte budget for the whole trace, also used as the 100% mark of the percentage passed to the
	 * cut methods: a percentage of 30000 keeps half a parameter.
	 */
	protected static final int MAX_TRACE_LEN = 60000;
	/**
	 * Parameters longer than this are cut, and the reverse pass lowers larger bytes parameters to
	 * this limit.
	 */
	private static final int MAX_NON_BYTES_LEN = 2048; // in bytes
	/**
	 * Six characters appended to a cut string or written over the tail of a cut byte array.
	 */
	private static final String CUT_TERMINATOR = "(...)" + '\0'; // Cut terminator for strings
	/**
	 * Read once when the class loads; only the property value true, in any letter case, enables
	 * password cleaning, otherwise this stays null and StringPart skips it.
	 */
	private static final PasswordClear PASSWORD_CREANER =
			Boolean.valueOf( System.getProperty("atlas.password.clear.enabled"))
					? new PasswordClear() : null;

    private final AtlasMessageParts m_Parts = new AtlasMessageParts();
	/**
	 * Cached result of getMibSDKMessageParts; null means it must be rebuilt from m_Parts.
	 */
	private ru.bralatec.mibsdk.local.MessageParts m_MibMessageParts = null;

	/**
	 * Returns the cached object when present, so parts added after the first call are left out
	 * until clear() is called.
	 */
	protected ru.bralatec.mibsdk.local.MessageParts getMibSDKMessageParts() {
		// If trace already cutted/prepared returns result;
		if (m_MibMessageParts != null) return m_MibMessageParts;

		ru.bralatec.mibsdk.local.MessageParts ret = new ru.bralatec.mibsdk.local.MessageParts(m_Parts.size());

		int size = m_Parts.getSizeInBytes();
		// Positive when the trace is over budget; zero or negative skips both the shrinking loop
		// and the scaling branch.
		int toRemove = size - MAX_TRACE_LEN;

		// Change max lenght of parameters (for bytes parameters)
		// to make whole trace a reasonable size 
		Iterator<BasePart> rit = m_Parts.reverseIterator();
		while(rit.hasNext() && toRemove > 0) {
			BasePart curPart = rit.next();
			if (m_Parts.isBytesParameter(curPart)) {

				// Example: 70000 bytes in all gives toRemove 10000; a last part of 20000 bytes has
				// limit 20000 > 10000, so it gets 10000, and the recomputed toRemove becomes 0,
				// ending the loop. Smaller parts are instead capped at MAX_NON_BYTES_LEN when
				// larger than it.
				if (curPart.getMaxSize() > toRemove) curPart.setMaxSize(curPart.getSizeInBytes() - toRemove);
				else if (curPart.getSizeInBytes() > MAX_NON_BYTES_LEN) curPart.setMaxSize(MAX_NON_BYTES_LEN);
				// Recomputed from the lowered limits rather than subtracted, because a setMaxSize
				// override may raise the requested limit.
				toRemove = m_Parts.getMaxSizeInBytes() - MAX_TRACE_LEN;
			}
		}

		// Set maximum byte parameters length.
		// If trace too long (more then MAX_TRACE_LEN),
		// cut other parameters (text, octetstring, etc) too.
		if (toRemove > 0) {
			int bytes_size;
			// percentage starts at MAX_TRACE_LEN, which getCuttedLen maps to the full length, and
			// is reduced only when the original size was over budget.
			int percentage = MAX_TRACE_LEN;
			long big_percentage = percentage;

			if (size > MAX_TRACE_LEN) {
				int need_bytes_len = MAX_TRACE_LEN - m_Parts.getSizeOfNonBytesParameters() ;
				bytes_size = m_Parts.getSizeOfBytesParameters();
				// Share of the bytes parameters that fits beside the others, on the MAX_TRACE_LEN
				// scale: with 10000 non-bytes and 100000 bytes, need_bytes_len is 50000,
				// relativity 0.5 and percentage 30000.
				double relativity = (double)need_bytes_len / (double)bytes_size;
				big_percentage = (long) (relativity * MAX_TRACE_LEN);
				percentage = (int)big_percentage;
			}
			Iterator<BasePart> it = m_Parts.iterator();
			while(it.hasNext()) {
				BasePart bp = it.next();
				// The two-argument form applies the shared percentage and ignores limits set by
				// the reverse pass.
				bp.setMessagePart(ret, percentage);
			}
		} else {	
			Iterator<BasePart> it = m_Parts.iterator();
			while(it.hasNext()) {
				BasePart bp = it.next();
				// The one-argument form honours each part's maxSize; parts that don't override it
				// delegate with MAX_TRACE_LEN, keeping full length.
				bp.setMessagePart(ret);
			}

		} // if

		m_MibMessageParts = ret;
		return ret;
	}

	/**
	 * Starts with a ready MIB object, which getMibSDKMessageParts returns unchanged until clear()
	 * drops it; a null argument makes the first call build from the parts.
	 */
	protected MessagePartsImpl(ru.bralatec.mibsdk.local.MessageParts MIBMessageParts) {
		m_MibMessageParts = MIBMessageParts;
	}

	/**
	 * Resets both the parts and the cache, so the next getMibSDKMessageParts call builds a new
	 * object.
	 */
	protected void clear() {
		m_Parts.clear();
		m_MibMessageParts = null;
	}

	/**
	 * Common base of every part: obj holds the boxed value, id the parameter identifier, and
	 * maxSize the size limit, where 0 means unset.
	 */
	private abstract class BasePart {
		protected Object obj;
		protected long id;
		protected int maxSize;

		public BasePart(Object obj, long id) {
			this.obj = obj;
			this.id = id;
			maxSize = 0;
		}

		void setMaxSize(int maxSize) {
			this.maxSize = maxSize;
		}

		int getMaxSize() {
			// Lazily fixes the limit at the current size; an empty part keeps 0 and recomputes on
			// each call.
			if (maxSize == 0) maxSize = getSizeInBytes();

			return maxSize;
		}

		void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp) {
			setMessagePart(mp, MAX_TRACE_LEN);
		}

		abstract void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage);
		public abstract int getSizeInBytes();
	} // BasePart class


	/**
	 * String written without password cleaning; its size is the character count, not an encoded
	 * byte count.
	 */
	private class StringPartWOPassword extends BasePart {
		// Null strings are converted to empty strings.
		public StringPartWOPassword(String obj, long id) { super(obj == null ? "" : obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			String str = (String)obj;
			str = MessagePartsImpl.cutStringParameter(str, correct_len_percentage);

			// if length of the parameter is 0 or last
			// character is not terminator add
			if (str.length() == 0 || (str.charAt(str.length() - 1) != '\0'))
				str += '\0';

			mp.setStringPart(str, id);
		}

		// if maximum size of the parameter is not bigger than size of terminator string
		// set maxSize to terminator string length.
		@Override
		void setMaxSize(int maxSize) {
			// Keeps room for the terminator: any limit of six or less becomes six, so the
			// substring in setMessagePart never gets a negative end.
			this.maxSize = maxSize - CUT_TERMINATOR.length() <= 0 ? CUT_TERMINATOR.length() : maxSize;
		}

		void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp) {
			String str = (String)obj;
			// Example: a 100-char string with limit 50 keeps 44 chars plus the six-char
			// terminator, 50 in total, already ending in zero.
			if (getMaxSize() < getSizeInBytes())
				str = str.substring(0, maxSize - CUT_TERMINATOR.length()) + CUT_TERMINATOR;

			// if length of the parameter is 0 or last
			// character is not terminator add
			if (str.length() == 0 || (str.charAt(str.length() - 1) != '\0'))
				str += '\0';

			mp.setStringPart(str, id);
		}

		@Override
		public int getSizeInBytes() { return ((String)obj).length(); }
	} // StringPartWOPassword class


	/**
	 * Adds password cleaning and the trailing zero at construction, so its stored size includes
	 * that terminator.
	 */
	private class StringPart extends StringPartWOPassword {
		// Null strings are converted to empty strings.
		public StringPart(String obj, long id) {
			super(obj == null ? "" : obj, id);
				prepare();
		}

		private void prepare() {
			String str = (String)obj;
			if (MessagePartsImpl.PASSWORD_CREANER != null) {
				// A null result from the cleaner leaves the string unchanged.
				String tmp = MessagePartsImpl.PASSWORD_CREANER.cleanPassword(str);
				if (tmp != null)
					str = tmp;
			}

			// if length of the parameter is 0 or last
			// character is not terminator add
			if (str.length() == 0 || (str.charAt(str.length() - 1) != '\0'))
				str += '\0';

			obj = str;
		}

	} // StringPart class

	/**
	 * Zero-terminated byte string; a zero is appended whenever the data does not already end in
	 * one.
	 */
	private class BytesStringPart extends BasePart {
		public BytesStringPart(byte[] obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			byte[] array = (byte[])obj;
			array = MessagePartsImpl.cutBytesParameter(array, correct_len_percentage);

			// if size of the parameter is 0 or last
			// byte is not terminator add
			if (array.length == 0 || array[array.length-1] != 0) {
				byte[] copyarray = new byte[array.length+1];
				System.arraycopy(array, 0, copyarray, 0, array.length);
				copyarray[copyarray.length-1] = 0;
				array = copyarray;
			}

			mp.setByteStringPart(array, id);
		}

		// if size of the parameter is 0 or last
		// byte is not terminator add
		void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp) {
			byte[] array = (byte[])obj;
			if (array.length > getMaxSize()) {
				// Example: 5000 bytes with limit 2048 keep 2047 data bytes and a final zero,
				// exactly the limit.
				byte[] copyarray = new byte[getMaxSize()];
				// One byte for terminator last byte.
				System.arraycopy(array, 0, copyarray, 0, getMaxSize() - 1);
				copyarray[copyarray.length-1] = 0;
				array = copyarray;

			} else if (array.length == 0 || array[array.length-1] != 0) {
				byte[] copyarray = new byte[array.length+1];
				System.arraycopy(array, 0, copyarray, 0, array.length);
				copyarray[copyarray.length-1] = 0;
				array = copyarray;
			}

			mp.setByteStringPart(array, id);
		}

		@Override
		public int getSizeInBytes() { return ((byte[])obj).length; }
	} // BytesStringPart class

	private class CharPart extends BasePart {
		public CharPart(char obj, long id) { super(obj, id); }

		/**
		 * Fixed size of one, so the percentage is ignored; the same holds for every fixed-size
		 * part below.
		 */
		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setCharPart((Character)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 1; }
	} // CharPart class

	private class BytesCharPart extends BasePart {
		public BytesCharPart(byte[] obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			// Cut only by cutBytesParameter; no zero is appended here.
			mp.setCharPartBytes(MessagePartsImpl.cutBytesParameter((byte[])obj, correct_len_percentage), id);
		}

		@Override
		public int getSizeInBytes() { return ((byte[])obj).length; }
		void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp) {
			byte[] array = (byte[])obj;
			// Truncates to the limit without adding any terminator.
			mp.setCharPartBytes(array.length > getMaxSize() ? Arrays.copyOf(array, getMaxSize()) : array, id);
		}
	} // BytesCharPart class

	private class Int8Part extends BasePart {
		public Int8Part(byte obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setInt8Part((Byte)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 1; }
	} // Int8Part class

	private class Uint8Part extends BasePart {
		/**
		 * An unsigned 8-bit value is carried in a short so that 0..255 fits.
		 */
		public Uint8Part(short obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setUint8Part((Short)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 1; }
	} // Uint8Part class

	private class Int16Part extends BasePart {
		public Int16Part(short obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setInt16Part((Short)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 2; }
	} // Int16Part class

	private class Uint16Part extends BasePart {
		/**
		 * An unsigned 16-bit value is carried in an int so that its full range fits.
		 */
		public Uint16Part(int obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setUint16Part((Integer)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 2; }
	} // Uint16Part class

	private class Int32Part extends BasePart {
		public Int32Part(int obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setInt32Part((Integer)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 4; }
	} // Int32Part class

	private class Uint32Part extends BasePart {
		public Uint32Part(long obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setUint32Part((Long)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 4; }
	} // Uint32Part class

	private class Int64Part extends BasePart {
		public Int64Part(long obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setInt64Part((Long)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 8; }
	} // Int64Part class

	private class Uint64Part extends BasePart {
		public Uint64Part(long obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setUint64Part((Long)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 8; }
	} // Uint64Part class

	private class FloatPart extends BasePart {
		public FloatPart(float obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setFloatPart((Float)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 4; }
	} // FloatPart class

	private class DoublePart extends BasePart {
		public DoublePart(double obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setDoublePart((Double)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 8; }
	} // DoublePart class

	private class BoolPart extends BasePart {
		public BoolPart(boolean obj, long id) {	super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setBoolPart((Boolean)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 1; }
	} // BoolPart class 

	private class EnumPart extends BasePart {
		public EnumPart(int obj, long id) { super(obj, id); }

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			mp.setEnumPart((Integer)obj, id);
		}

		@Override
		public int getSizeInBytes() { return 4; }
	} // EnumPart class 

	/**
	 * Raw octets: neither path appends a terminator, though cutBytesParameter still overwrites the
	 * tail of a cut array.
	 */
	private class OctetstringPart extends BasePart {
		public OctetstringPart(byte[] obj, long id) {
			super(obj, id);
		}

		public void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp, int correct_len_percentage) {
			byte[] parameter = (byte[])obj;
			parameter = MessagePartsImpl.cutBytesParameter(parameter, correct_len_percentage);
			mp.setOctetstringPart(parameter, id);
		}

		@Override
		public int getSizeInBytes() { return ((byte[])obj).length; }
		void setMessagePart(ru.bralatec.mibsdk.local.MessageParts mp) {
			byte[] parameter = (byte[])obj;
			if (parameter.length > getMaxSize()) {
				byte[] copyarray = new byte[getMaxSize()];
				System.arraycopy(parameter, 0, copyarray, 0, getMaxSize());
				mp.setOctetstringPart(copyarray, id);
			} else {
				mp.setOctetstringPart(parameter, id);
			}
		}
	} // OctetstringPart class

	/**
	 * Protected variant that skips password cleaning and the constructor-time terminator.
	 */
	protected void addStringPartWOPassword(String value, long paramId) { 
		m_Parts.add(new StringPartWOPassword(value, paramId)); 
	}

	/**
	 * Parts keep the order of the add calls, which matters because the reverse pass shrinks the
	 * most recently added bytes parameters first.
	 */
	public void addStringPart(String value, long paramId) { 
		m_Parts.add(new StringPart(value, paramId)); 
	}

	public void addCharPart(char value, long paramId) { 
		m_Parts.add(new CharPart(value, paramId));
	}
	public void addUint8Part(short value, long paramId) { 
		m_Parts.add(new Uint8Part(value, paramId));
	}

	public synchronized void addInt8Part(byte value, long paramId) { 
		m_Parts.add(new Int8Part(value, paramId));
	}

	public void addUint16Part(int value, long paramId) { 
		m_Parts.add(new Uint16Part(value, paramId));
	}

	public void addInt16Part(short value, long paramId) { 
		m_Parts.add(new Int16Part(value, paramId));
	}

	public void addUint32Part(long value, long paramId) { 
		m_Parts.add(new Uint32Part(value, paramId));
	}

	public void addInt32Part(int value, long paramId) { 
		m_Parts.add(new Int32Part(value, paramId));
	}

    public void addUint64Part(long value, long paramId) { 
        m_Parts.add(new Uint64Part(value, paramId));
    }

    public void addInt64Part(long value, long paramId) {
        m_Parts.add(new Int64Part(value, paramId));
    }

    public void addFloatPart(float value, long paramId) {
        m_Parts.add(new FloatPart(value, paramId));
    }

    public void addDoublePart(double value, long paramId) {
        m_Parts.add(new DoublePart(value, paramId));
    }

    public void addBoolPart(boolean value, long paramId) {
        m_Parts.add(new BoolPart(value, paramId));
    }

    public void addByteStringPart(byte[] value, long paramId) {
        m_Parts.add(new BytesStringPart(value, paramId));
    }

    public void addEnumPart(int value, long paramId) {
        m_Parts.add(new EnumPart(value, paramId));
    }

    public void addCharPartBytes(byte[] value, long paramId) {
        m_Parts.add(new BytesCharPart(value, paramId));
    }

    public void addOctetstringPart(byte[] value, long paramId) {
		m_Parts.add(new OctetstringPart(value, paramId));
	}

    public static String cutStringParameter(String parameter, int percentage) {
		String result = parameter;
		int len = parameter.length();
		// Only strings longer than MAX_NON_BYTES_LEN are cut; such a length is always at least
		// six, so the second test always holds.
		if (len > MAX_NON_BYTES_LEN && (percentage < MAX_TRACE_LEN || len >= CUT_TERMINATOR.length())) {
			// Cut to the given share of the length (percentage relative to MAX_TRACE_LEN),
			// leaving room for the terminator.
			int res_len = getCuttedLen(len, percentage);
			// Subtracts the terminator plus one more character: 4000 chars at percentage 30000
			// give 2000, then 1993 are kept plus six, 1999 in all. At percentage MAX_TRACE_LEN a
			// long string still has its last seven characters replaced by the terminator.
			res_len -= CUT_TERMINATOR.length() + 1;
			result = result.substring(0, res_len) + CUT_TERMINATOR;
		}

		return result;
	} // cutStringParameter

	/* Get new size of the parameter if it is cutted.
	*/
	private static int getCuttedLen(int length, int percentage) {
		// Scales the length by percentage / MAX_TRACE_LEN and truncates toward zero: 5000 at 30000
		// gives 2500.
		double res_len = ((double)length * (double)percentage) / MAX_TRACE_LEN;
		return (int) res_len;
	}

    public static byte[] cutBytesParameter(byte[] parameter, int percentage) {
		byte[] result = parameter;
		int len = parameter.length;
		if (len > MAX_NON_BYTES_LEN && (percentage < MAX_TRACE_LEN || len >= CUT_TERMINATOR.length())) {
			// Cut to the given share of the length (percentage relative to MAX_TRACE_LEN)
			// and overwrite the tail with the terminator.
			int res_len = getCuttedLen(len, percentage);
			// Keeps the scaled prefix; at percentage MAX_TRACE_LEN the length stays the same but
			// the tail is still overwritten.
			result = Arrays.copyOf(parameter, res_len);

			int j = 0;
			// Overwrites the last six bytes with the terminator characters cast to bytes, so a cut
			// array of 2500 keeps 2494 original bytes.
			for(int i = (result.length - CUT_TERMINATOR.length()); i < result.length; i++) {
				result[i] = (byte) CUT_TERMINATOR.charAt(j++);
			}
		}

		return result;
	} // cutBytesParameter
} // MessagePartsImpl class
