package com.kakao.kakaolink;

import com.kakao.util.KakaoParameterException;

/** Stand-in for KakaoLink's message builder (see KakaoLink): the message as plain text. */
public class KakaoTalkLinkMessageBuilder {
    private final StringBuilder text = new StringBuilder();

    private KakaoTalkLinkMessageBuilder line(String value) throws KakaoParameterException {
        if (value == null) throw new KakaoParameterException("empty parameter");
        text.append(value).append('\n');
        return this;
    }

    /**
     * Width and height are ignored here; only the url goes into the text.
     */
    public KakaoTalkLinkMessageBuilder addImage(String url, int width, int height) throws KakaoParameterException {
        return line(url);
    }

    public KakaoTalkLinkMessageBuilder addText(String value) throws KakaoParameterException {
        return line(value);
    }

    public KakaoTalkLinkMessageBuilder addWebButton(String label, String url) throws KakaoParameterException {
        return line(label + " " + url);
    }

    String build() {
        return text.toString();
    }
}
