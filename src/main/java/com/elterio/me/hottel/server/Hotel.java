package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Hotel implements Comparable<Hotel> {

	@SerializedName("id")
	@Expose
	private String id;

	/**
	 * The JSON key "ori" holds the displayed name.
	 */
	@SerializedName("ori")
	@Expose
	private String name;

	@SerializedName("loc")
	@Expose
	private String location;

	/**
	 * Set by updateInitialSound(); null until it runs.
	 */
	private String trimName;
	private String initialSound; // name 의 초성
	
	/**
	 * Last match position from find(), -1 on a miss, plus 1000 after findInitial().
	 */
	private int score; // 검색 점수

	// 초성
	private static final char INITIAL_CONSONANTS[] = {
		// ㄱ,ㄲ,ㄴ,ㄷ,ㄸ,ㄹ,ㅁ,ㅂ,ㅃ,ㅅ,ㅆ,ㅇ,ㅈ,ㅉ,ㅊ,ㅋ,ㅌ,ㅍ,ㅎ
		'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
	};

	/**
	 * str 에서 특정 문자열인 search 가 몇 번째 위치부터 시작하는지 검색하는 코드 자체는 내장함수 indexOf() 와 거의 같음
	 * 현재 문자가 초성인 경우는 단순히 글자가 일치하는지 검사하지 않고 초성이 일치하는지 검사함
	 * 검색을 위한 데이터(str, strInitial, searchKeyword)만 넣어주면 바로 사용가능
	 */
	private static int indexOfInitial(String str, String strInitial, String searchKeyword) {
	    // 검색을 위한 텍스트 길이 적당한지 검사
	    int strLength = str.length();
	    // Requires strInitial to line up index for index with str. A key longer than str returns
	    // -1; an empty key returns 0.
	    int searchKeywordLength = searchKeyword.length();
	    int strFinalIndex = strLength - searchKeywordLength;
	    if (strFinalIndex < 0) return -1;

	    // 검색 수행
	    for (int i = 0; i <= strFinalIndex; i++) {
	        int j;
	        for (j = 0; j < searchKeywordLength; j++) {
	            // Each key character chooses its own source, so a key mixing initials and full
	            // syllables is matched position by position.
	            boolean isInitial = Hotel.isInitialConsonant(searchKeyword.charAt(j)); // 현재<<검색단어>>의 char가 초성인지 검사
	            if(isInitial) { // 초성인 경우, 일반텍스트를 쓰던 구조를 초성텍스트로 대체
	                if (strInitial.charAt(i + j) != searchKeyword.charAt(j)) {
	                    break;
	                }
	            } else { // 글자인 경우, 초성텍스트를 쓰던 구조를 일반텍스트로 대체
	                if (str.charAt(i + j) != searchKeyword.charAt(j)) {
	                    break;
	                }
	            }
	        }
	        if (j == searchKeywordLength) return i;
	    }
	    return -1;
	}
	
	/**
	 * 한글 텍스트 -> 초성 텍스트 로 변경하는 메소드
	 * @param text 
	 * @return 초성 텍스트
	 */
	private static String toInitialSound(String text) {
		StringBuilder sb = new StringBuilder();
		int length = text.length();
		for(int i=0; i < length; i++) {
			char ch = text.charAt(i);

			if(isHangul(ch)) {// 한글만 변환
				sb.append(toInitialConsonant(ch));
			} else {
				sb.append(ch);
			}
		}
		// 소문자, 공백제거
		String initTemp = sb.toString().toLowerCase().replaceAll("\\s+", "");
		return initTemp; 
	}
	
	/**
	 * @param ch
	 * @return 초성이면 true, 아니면 false
	 */
	private static boolean isInitialConsonant(char ch) {
		boolean isConsonant = false;
		for(int i=0; i<INITIAL_CONSONANTS.length; i++) {
			if(INITIAL_CONSONANTS[i] == ch) {
				isConsonant = true;
				break;
			}
		}
		return isConsonant;
	}
	
	/**
	 * 한글 문자의 초성을 반환한다.
	 *
	 * @param ch 한글 문자
	 * @return 초성 문자
	 */
	private static char toInitialConsonant(char ch) {
		int uniVal = ch;
		// Precomposed syllables start at 0xAC00, 21×28 = 588 per initial; 0xB098 is 1176 past the
		// base, 1176/588 = 2, giving ㄴ. Valid only in isHangul's range, where 0xD7A3 gives 18, the
		// last index.
		int value = (uniVal - 0xAC00) / 28 / 21;
		return INITIAL_CONSONANTS[value];
	}
	
	/**
	 * 한글 문자여부 체크
	 * @param ch 문자
	 * @return 한글여부
	 */
	private static boolean isHangul(char ch) {
		// Covers precomposed syllables only; standalone jamo such as typed initials pass through
		// unchanged.
		return (0xAC00 <= ch && ch <= 0xD7A3);
	}
	
	@Override
    public int compareTo(Hotel another) {
        if (score < another.score) {
            return -1;
        } else if (score == another.score) {
            return 0;
        } else {
            return 1;
        }
    }

    public boolean find(String key) {
        // Overwrites the score on every call.
        score = indexOfInitial(trimName, initialSound, key);
        return score >= 0;
    }

    public boolean findInitial(String key) {
        // Converts the key to initials first, so full syllables in the key match by initial only.
        boolean result = find(toInitialSound(key));
        if (result) score += 1000;
        return result;
    }

    public String getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getTrimName() {
        return trimName;
    }

    public void updateInitialSound() {
        // Both are built lowercase with whitespace removed, which keeps their indexes aligned.
        trimName = name.toLowerCase().replaceAll("\\s+", "");
        initialSound = Hotel.toInitialSound(name);
    }
}
