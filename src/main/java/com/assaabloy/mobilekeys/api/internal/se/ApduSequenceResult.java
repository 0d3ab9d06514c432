/*
 * Holds the outcome of sending an APDU sequence to the secure element: the raw responses, an
 * optional failing status word, an optional acknowledge code and an internal error code. The full
 * constructor derives an error code from the status word when none is given, and hasFailed treats
 * either one as failure. applyReplayResult merges a first attempt with its replay. It prefers the
 * original's responses, acknowledge code and status word, but always takes the replay's error
 * code.
 */
package com.assaabloy.mobilekeys.api.internal.se;

import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.internal.util.AcknowledgeCode;

import java.util.ArrayList;
import java.util.List;

/**
 * The results from a sequence of APDUs sent to the secure element.
 */
public class ApduSequenceResult {

    private List<ApduResponse> apduResults;
    private StatusWord failureWord;
    private AcknowledgeCode acknowledgeCode;
    private SecureElementError errorCode;

    /**
     * Leaves the status word, acknowledge code and error code null, so hasFailed returns false for
     * this result.
     */
    public ApduSequenceResult(List<ApduResponse> apduResults) {
        this.apduResults = apduResults;
    }

    public ApduSequenceResult(List<ApduResponse> apduResults, SecureElementError errorCode) {
        this(apduResults, null, null, errorCode);
    }

    public ApduSequenceResult(List<ApduResponse> apduResults,
                              AcknowledgeCode acknowledgeCode) {
        this(apduResults, acknowledgeCode, null, null);
    }

    public ApduSequenceResult(List<ApduResponse> apduResults,
                              AcknowledgeCode acknowledgeCode, StatusWord failureWord) {
        this(apduResults, acknowledgeCode, failureWord, null);
    }

    public ApduSequenceResult(List<ApduResponse> apduResults,
                              AcknowledgeCode acknowledgeCode, StatusWord failureWord, SecureElementError errorCode) {
        this.apduResults = apduResults;
        this.acknowledgeCode = acknowledgeCode;
        this.failureWord = failureWord;
        this.errorCode = errorCode;
        // An explicit error code is never overwritten. For example, SECURITY_STATUS_NOT_SATISFIED
        // with no error code yields SECURE_ELEMENT_PERMISSION_DENIED, while NO_ERROR or a null
        // word leaves errorCode null.
        if (this.errorCode == null && failureWord != null && failureWord != StatusWord.NO_ERROR) {
            this.errorCode = SecureElementError.fromStatusWord(failureWord);
        }
    }

    /**
     * Combine an original result with the result of its replay.
     * @return new ApduSequenceResult with all fields correctly assigned
     */
    public static ApduSequenceResult applyReplayResult(ApduSequenceResult original, ApduSequenceResult replay) {
        // The replay's error code is used even when it is null, so an error code on the original
        // is not carried over.
        final StatusWord statusWord = replayStatusWord(original, replay);
        return new ApduSequenceResult(
                original.apduResults() != null ? original.apduResults() : replay.apduResults(),
                original.acknowledgeCode() != null ? original.acknowledgeCode() : replay.acknowledgeCode(),
                statusWord,
                replay.errorCode());
    }

    private static StatusWord replayStatusWord(ApduSequenceResult original, ApduSequenceResult replay) {
        StatusWord statusWord = original.failureWord() != null ?
                original.failureWord() : replay.failureWord();

        // A failing status word becomes NO_ERROR when the replay's acknowledge code reports
        // isLastAcknowledgeCode. For example, an original COMMAND_NOT_ALLOWED merged with such a
        // replay yields NO_ERROR, so the constructor derives no error code from the word.
        if (statusWord != StatusWord.NO_ERROR && replay.acknowledgeCode() != null
            && replay.acknowledgeCode().isLastAcknowledgeCode()) {
            statusWord = StatusWord.NO_ERROR;
        }
        return statusWord;
    }

    private String toStringArray(List<ApduResponse> list) {
        StringBuilder sb = new StringBuilder("[");
        for (ApduResponse response : list) {
            sb.append(response.toHexString()).append(',');
        }
        // drop the trailing comma, if any
        if (!list.isEmpty()) {
            sb.delete(sb.length() - 1, sb.length());
        }
        sb.append(']');
        return sb.toString();
    }

    public AcknowledgeCode acknowledgeCode() {
        return acknowledgeCode;
    }

    public List<ApduResponse> apduResults() {
        return apduResults;
    }

    /**
     * Requires apduResults to be non-null. The hex strings keep the response order.
     */
    public List<String> apduResultsAsHex() {
        List<String> responses = new ArrayList<>();
        for (ApduResponse response : apduResults) {
            responses.add(response.toHexString());
        }
        return responses;
    }

    public SecureElementError errorCode() {
        return errorCode;
    }

    public StatusWord failureWord() {
        return failureWord;
    }

    /**
     * A null status word on its own is not a failure. Only a set error code or a word other than
     * NO_ERROR counts.
     */
    public boolean hasFailed() {
        return errorCode != null ||
                (failureWord != null && failureWord != StatusWord.NO_ERROR);
    }

    @Override
    public String toString() {
        return "ApduSequenceResult{" +
                "apduResults=" + toStringArray(apduResults) +
                ", failureWord=" + failureWord +
                ", acknowledgeCode=" + acknowledgeCode +
                ", errorCode=" + errorCode +
                '}';
    }
}
