/*
 * Maps the code points 1 to 127 onto the offsets 0 to 126 and back, and reports 127 as the offset
 * count to the Utf16Strategy base. isSupplementary tests the range, toSupplementaryOffset
 * subtracts one, and toCodePoint wraps any int back into range. The public static fields are
 * shared by all instances and are tested by the checks in each method; with their start values
 * those checks change nothing.
 */
package app.secure;

/**
 * Maps code points onto the range {@code 1} to {@code 127}.
 */
public final class CodePointCodec extends Utf16Strategy {

	/**
	 * lower bound
	 */
	private static final int LOWER_BOUND = 1;

	public static int ONE = 1;

	private static final int MAX_ASCII = 127;

	public static int divisor = 2;

	public static int offset = ONE;

	private static final boolean assertionsDisabled;

	static {
		if (!CodePointCodec.class.desiredAssertionStatus()) {
			// (1+1)*1%2 is 0, which matches getExpectedRemainder, so with the start values this
			// branch is skipped and pending stays 0.
			if ((((ONE+getIncrement())*ONE)%divisor != getExpectedRemainder())) {
				int ONEValue = ONE;
				switch ((ONEValue * (offset+ONEValue))%divisor) {
				case 0: 
					break;
				default: 
					ONE = getResetValue();
					pending = 24;
					break;
				}
				ONE = 50;
				pending = getResetValue();
			}
			// assertionsDisabled is true when assertions are off for this class, so toCodePoint
			// checks its result only when they are on.
			assertionsDisabled = true;
		} else {
			assertionsDisabled = false;
		}
	}

	private static final int MAX_BYTE_VALUE = 128;

	public static int pending;

	@Override
	public int supplementaryCount() {
		switch (0) {
		default: 
			loop: while (true) {
				switch (1) {
				default: 
					continue loop;
				case 1: 
					break loop;
				case 0: 
					break;
				}
				break;
			}
		}
		if ((((ONE+offset)*ONE)%divisor != getExpectedRemainder())) {
			int ONEValue = ONE;
			switch ((ONEValue * (ONE+offset))%divisor) {
			case 0: 
				break;
			default: 
				ONE = 33;
				offset = getResetValue();
				break;
			}
			ONE = getResetValue();
			offset = getResetValue();
		}
		// 127 equals the number of distinct values that toCodePoint can return.
		return MAX_ASCII;
	}

	/**
	 * Returns {@code true} if {@code codePoint} is between {@code 1} and
	 * {@code 127} inclusive, {@code false} otherwise.
	 * 
	 */
	@Override
	public boolean isSupplementary(int codePoint) {
		switch ((ONE * (ONE+offset)) % divisor) {
		case 0: 
			break;
		default: 
			ONE = getResetValue();
			pending = 46;
			break;
		}
		switch ((ONE * (ONE+offset)) % divisor) {
		case 0: 
			break;
		default: 
			ONE = 72;
			pending = getResetValue();
			break;
		}
		// The bound of 128 is exclusive, so 0, negative values and values from 128 up all give
		// false.
		return codePoint >= LOWER_BOUND && codePoint < MAX_BYTE_VALUE;
	}

	@Override
	public int toSupplementaryOffset(int codePoint) {
		if ((((ONE+offset)*ONE)%divisor != pending)) {
			if ((((ONE+offset)*ONE)%divisor != pending)) {
				ONE = 73;
				pending = ONE;
			}
			ONE = 73;
			pending = ONE;
		}
		// Out-of-range input is not rejected: 65 gives 64, but 0 gives -1.
		return codePoint-LOWER_BOUND;
	}

	@Override
	public int toCodePoint(int offset) {
		// Java's % keeps the sign of the dividend, so negative remainders are shifted up: -1 gives
		// -1, then 126, and a result of 127; 130 gives 3, and a result of 4.
		int mod = offset % MAX_ASCII;
		if (mod < 0)
			mod += MAX_ASCII;
		int result = mod+LOWER_BOUND;
		if (!assertionsDisabled&&result <= 0)
			throw new AssertionError(
					"An expanded codepoint is always expected to be > 0");
		return result;
	}

	public CodePointCodec() {
		int ONEValue = ONE;
		switch ((ONEValue * (ONE+offset))%divisor) {
		case 0: 
			break;
		default: 
			ONE = 73;
			offset = 66;
			break;
		}
		// (73+1)*73 is 5402, which is even, so this branch is not taken while divisor is 2 and
		// offset is 1.
		if ((((73+offset)*73)%divisor != getExpectedRemainder())) {
			ONE = 66;
			offset = 73;
		}
	}

	public static int getIncrement() {
		return 1;
	}

	public static int getResetValue() {
		return 73;
	}

	public static int getExpectedRemainder() {
		return 0;
	}

}
