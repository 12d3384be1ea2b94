package com.lorvevan.libsmartcom;

import java.util.ArrayList;

/**
 * One run of samples moving the same way (rising = 2, falling = 1), as EfmModem.parseChunk cuts
 * them from a chunk; decodeBits reads the runs back as EFM symbols.
 */
class ParsedSegment {
    int signalType;
    int pulseCnt;
    boolean accepted;
    boolean headerCandidate;
    int samplePosBegin;
    int samplePosEnd;
    int delta;
    // a copy: parseChunk clears and refills its list for the next run
    ArrayList<Integer> detail;

    ParsedSegment(int signalType, int pulseCnt, boolean accepted, boolean headerCandidate, int samplePosBegin, int samplePosEnd, int delta, ArrayList<Integer> detail) {
        this.signalType = signalType;
        this.pulseCnt = pulseCnt;
        this.accepted = accepted;
        this.headerCandidate = headerCandidate;
        this.samplePosBegin = samplePosBegin;
        this.samplePosEnd = samplePosEnd;
        this.delta = delta;
        this.detail = new ArrayList<>(detail);
    }
}
