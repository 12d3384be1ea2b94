/*
 * Runs a two-way serial link with an external device over audio output and input, and turns the
 * device's replies into strip status, serial number, firmware version and glucose results.
 * initAudio must run first: it allocates the buffers, applies the per-model settings and starts
 * the two looper threads that the other methods post to. startSession then plays a continuous
 * tone, and startRecording starts a decoder thread chosen by modelType that turns recorded samples
 * into bytes. Those bytes pass through RelayThread to frameHandler, whose parseState machine
 * checks framing and checksum and reports each reply to the handler given to setControlHandler.
 * Outgoing commands pass through ForwardingThread to sendHandler, which encodes every byte as
 * fixed waveforms on ctrlTrack. All state is static and shared by these threads.
 */
package com.lorvevan.libsmartcom;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Map;

class AudioUartReceiver
{
	/**
	 * Gain from 0 to 1 applied to ctrlTrack before each send and to the power and dual tracks on
	 * every loop pass; set by configureForModel or loadVolume, which ignores zero.
	 */
	static float volume = 1.0f;
	/**
	 * Arming flag for decodeUartSmoothed and decodeUartCustom: a positive swing at or above
	 * triggerLevel sets it, and the negative swing that then starts a byte clears it.
	 */
	public static boolean signalSeen = false;
	/**
	 * Only decodeUartLevel reads this, negating every sample of the current byte when the start
	 * was a positive swing; the other decoders set it true and never read it.
	 */
	public static boolean invertSignal = false;
	static Context context;
	public static String serialNumber; 
	public static String firmwareVersion;
	/**
	 * 1, 2 or 3 from the last status reply, and 0 before any; it picks the calibration for the
	 * result reply, and any value other than 1, 2 or 3 falls to the default formula.
	 */
	public static char stripType;
	/**
	 * Selects 88200-byte instead of 44100-byte AudioTrack buffers in startSession.
	 */
	static boolean dBufferEnabled;
	/**
	 * Set by stopAudio to end the playPowerTrack loop; the power thread clears it just before it
	 * starts playing.
	 */
	static boolean stopPower;
	/**
	 * Same role as stopPower, for the playDualTrack loop.
	 */
	static boolean stopTone;
	/**
	 * Adds a second tone track and thread in startSession, both playing toneBuffer; stopAudio only
	 * tears them down while this is still true.
	 */
	static boolean dualTrackEnabled;
	/**
	 * Each ready flag is set when the matching reply is parsed; only serial, QC and version
	 * replies also clear a pending flag.
	 */
	static boolean powerReady;
	static boolean serialReady;
	static boolean serialPending;
	static boolean qcModeReady;
	static boolean qcModePending;
	static boolean statusReady;
	static boolean versionReady;
	static boolean versionPending;
	static boolean useMicSource;
	static boolean useVoiceRecognition;
	static boolean ackReady;
	static boolean fixReady;
	static boolean resultReady;
	/**
	 * First payload byte of the QC reply.
	 */
	static char qcStatus;
	/**
	 * First payload byte of the last status reply; frameHandler maps it to stripType or
	 * stripIndex.
	 */
	static char statusCode;
	/**
	 * Kind of the last reply, recorded only by reply kinds 1, 4, 5, 6 and 7.
	 */
	static char responseType;
	/**
	 * Set to 8..15 by status codes 0x11..0x81 and used as stripIndex - 8, a column 0..7 of the
	 * calibration tables; status code 1 sets it to 0.
	 */
	static int stripIndex;
	static int versionCode;
	/**
	 * Reply kind that state 4 of frameHandler maps from the two header bytes, for example 0,3
	 * gives 4; 12 marks a version reply.
	 */
	static char frameType;
	static int seqNum;
	static int seqCount;
	/**
	 * Declared payload size from the length byte, 0..64.
	 */
	static char payloadLength;
	/**
	 * Write position in payload during state 5; also reset when the checksum is computed.
	 */
	static char payloadPos;
	/**
	 * Write position in header; state 4 returns it to 0 once both bytes are in.
	 */
	public static char headerPos;
	/**
	 * XOR computed in state 6 and compared with the received checksum byte.
	 */
	public static char checksum;
	/**
	 * Payload bytes of the current reply; result and version replies read fixed positions from it.
	 */
	public static char[] payload = new char[64];
	/**
	 * Receives reply kinds as msg.what, posted 2 ms late, plus raw traffic as messages whose arg2
	 * is 100 for received bytes or 200 for sent bytes.
	 */
	private static Handler controlHandler;
	/**
	 * 0 ignores input and 1..7 are the framing steps; every decoder forces it to 1 whenever it
	 * decodes '('.
	 */
	static char parseState;
	/**
	 * 44100 samples of a sine at toneFreq, filled once by initAudio.
	 */
	public static double[] sineTable;
	/**
	 * Frequency of the power tone in Hz; it only reaches the audio through the table initAudio
	 * builds, so a later change has no effect until initAudio runs again.
	 */
	public static double toneFreq = 18000.0;
	/**
	 * The one-second stereo tone that playPowerTrack and playDualTrack loop over.
	 */
	public static short[] toneBuffer;
	public static AudioRecord recorder;
	/**
	 * Samples requested per read; every decoder sizes its block arrays from it.
	 */
	public static int recordBufferSize;
	/**
	 * Loop condition of every decoder; stopRecording and stopAudio clear it, and startRecording
	 * and the power thread set it.
	 */
	public static boolean recording;
	public static Thread recordThread;
	/**
	 * Every byte frameHandler has seen since the last frame reached state 7, in 1,048,576 entries;
	 * notifyReceived reports and clears it.
	 */
	private static char[] rawBuf;
	private static int rawLen;
	/**
	 * Bytes encoded for the current send, reported by flushOutBuffer.
	 */
	private static char[] outBuf;
	private static int outLen;
	/**
	 * Interleaved stereo samples of one send, signal on the left and 0 on the right; its 44100
	 * shorts are 22050 frames, 0.5 s at 44100 Hz.
	 */
	public static short[] outBuffer;
	/**
	 * Next free index in outBuffer while encodeByte appends.
	 */
	private static int outPos;
	/**
	 * Its forwardHandler exists only after the thread has run Looper.prepare, and each decoder
	 * posts decoded bytes to it.
	 */
	public static RelayThread frameThread;
	/**
	 * Callers post commands to its forwardHandler; ForwardingThread's use of arg1 decides what
	 * reaches sendHandler.
	 */
	public static ForwardingThread sendThread;
	public static Thread powerThread;
	/**
	 * Track that plays the continuous tone; stopAudio stops, releases and nulls it.
	 */
	public static AudioTrack powerTrack;
	public static Thread dualThread;
	public static AudioTrack dualTrack;
	/**
	 * Track for command audio; it stays null until startSession creates it, which happens inside
	 * the power thread when modelType is 5, and while it is null sendHandler plays nothing.
	 */
	public static AudioTrack ctrlTrack;
	/**
	 * Minimum stereo 16-bit track buffer reported by the platform, in bytes.
	 */
	public static int minTrackBufferSize;

	/**
	 * Bytes 4 and 5 of the result payload, the AD value every calibration starts from.
	 */
	static int glucoseRaw;
	/**
	 * Result of the last calibration; left unchanged when no calibration row matches.
	 */
	static int glucoseResult;
	/**
	 * Bytes 2 and 3 of the result payload; this class only logs it.
	 */
	static int glucoseValue;
	/**
	 * Bytes 0 and 1 of the result payload; the table calibrations correct toward 240 with it, and
	 * calcGlucose divides it by 10.
	 */
	static int tempRaw;
	static char lastByte;
	/**
	 * Decoded data bits, the first received at index 0; only indices 0..7 are used.
	 */
	static char[] bitBuf = new char[16];
	/**
	 * The two header bytes of the reply being parsed.
	 */
	public static char[] header = new char[2];
	/**
	 * Holds 11 chars; a shorter serial reply leaves earlier chars in the tail, and all 11 go into
	 * serialNumber.
	 */
	public static char[] serialBuf = new char[11];
	/**
	 * Start threshold for the decoders; its sign matters, because several decoders compare samples
	 * against both it and its negation.
	 */
	public static int triggerLevel = -6000;
	/**
	 * highLevel and lowLevel bound the band in which decodeUartLevel keeps the current level
	 * instead of seeing an edge.
	 */
	public static int highLevel = 4000;
	public static int lowLevel = -4000;
	/**
	 * Picks the decoder in startRecording (0, 1, 3, 4 and 5 have their own, any other value uses
	 * decodeUartSmoothedB); 5 also moves track creation into the power thread.
	 */
	static char modelType;


	/**
	 * 22 samples per wave, sent on the left channel for start, stop and 0 bits.
	 */
	static double[] zeroBitWave = {
	 	-17679.0, -29770.0, -32452.0, -24876.0, -9438.0, 8983.0, 24565.0, 32383.0, 29965.0, 18076.0, 474.0, -17278.0,
	 	-29569.0, -32514.0, -25182.0, -9890.0, 8527.0, 24249.0, 32307.0, 30153.0, 18469.0, 947.0
	};
	
	/**
	 * 22 samples per wave, sent on the left channel for 1 bits.
	 */
	static double[] oneBitWave = {
		-29770.0, -24876.0, 8983.0, 32383.0, 18076.0, -17278.0, -32514.0, -9890.0, 24249.0, 30153.0, 947.0, -29362.0,
		-25482.0, 8069.0, 32225.0, 18858.0,-16467.0, -32618.0,-10789.0, 23602.0, 30511.0, 1893.0
	};

	/**
	 * Five rows of eight, one column per stripIndex - 8; the first row whose bound exceeds
	 * glucoseRaw is used, so on column 0 a raw value of 1000 uses row 0 and 2000 uses row 1.
	 */
	static int adMaxTable[] = {
		1511, 1511, 1511, 1511, 1511, 1511, 1511, 1511,
		4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095,
		4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095,
		4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095,
		4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095
	};

	/**
	 * Bounds for stripType 3 in the same layout; with every entry 4095, row 0 is taken for any
	 * value below 4095.
	 */
	static int adMaxTableAlt[] = {
		4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095,
		4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095,
		4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095,
		4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095,
		4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095
	};

	/**
	 * Three 40-entry blocks indexed by row*8 + column: slopes, intercepts in tenths, then
	 * temperature factors; cell 0 gives 6140, 2800 and 18.
	 */
	static int slopeTable[] = {
		6140, 6140, 6140, 6140, 6140, 6140, 6140, 4800,
		6140, 6140, 6140, 6140, 6140, 6140, 6140, 4000,
		6140, 6140, 6140, 6140, 6140, 6140, 6140, 4000,
		6140, 6140, 6140, 6140, 6140, 6140, 6140, 4000,
		6140, 6140, 6140, 6140, 6140, 6140, 6140, 4000,

		2800, 3420, 4640, 4030, 2800, 3420, 4640, 5500,
		2800, 3420, 4640, 4030, 2800, 3420, 4640, 7100,
		2800, 3420, 4640, 4030, 2800, 3420, 4640, 7100,
		2800, 3420, 4640, 4030, 2800, 3420, 4640, 7100,
		2800, 3420, 4640, 4030, 2800, 3420, 4640, 7100,

		18, 18, 18, 18, 18, 18, 18, 18,
		18, 18, 18, 18, 18, 18, 18, 18,
		18, 18, 18, 18, 18, 18, 18, 18,
		18, 18, 18, 18, 18, 18, 18, 18,
		18, 18, 18, 18, 18, 18, 18, 18
	};

	/**
	 * Same three-block layout, read for stripType 3; cell 0 gives slope 3700, intercept 1300 and
	 * factor 18.
	 */
	static int interceptTable[] = {
		3700, 3260, 3260, 3260, 3260, 3260, 3260, 3260,
		3700, 3260, 3260, 3260, 3260, 3260, 3260, 3260,
		3700, 3260, 3260, 3260, 3260, 3260, 3260, 3260,
		3700, 3260, 3260, 3260, 3260, 3260, 3260, 3260,
		3700, 3260, 3260, 3260, 3260, 3260, 3260, 3260,

		1300, 1310, 1470, 1640, 1800, 1960, 2130, 2290,
		1300, 1310, 1470, 1640, 1800, 1960, 2130, 2290,
		1300, 1310, 1470, 1640, 1800, 1960, 2130, 2290,
		1300, 1310, 1470, 1640, 1800, 1960, 2130, 2290,
		1300, 1310, 1470, 1640, 1800, 1960, 2130, 2290,

		18, 18, 18, 18, 18, 18, 18, 18,
		18, 18, 18, 18, 18, 18, 18, 18,
		18, 18, 18, 18, 18, 18, 18, 18,
		18, 18, 18, 18, 18, 18, 18, 18,
		18, 18, 18, 18, 18, 18, 18, 18
	};



	/**
	 * level uses stateLow and stateHigh; bitIndex runs from stateIdle to stateStart, up through 8
	 * as bits arrive, then stateEnd once the eighth is stored; stateReset is the waveform
	 * decoder's search state, and stateLow and stateStart share the value 1.
	 */
	public static final Integer stateHigh = 2;
	public static final Integer stateLow = 1;
	public static final Integer stateIdle = 0;
	public static final Integer stateStart = 1;
	public static final Integer stateEnd = 9;
	public static final Integer stateReset = 10;


	/**
	 * Receives each byte from decodeUartLevel, decodeUartHalf and decodeUartWaveform, plus one
	 * post from the power thread, and does nothing with them.
	 */
	static Handler uartHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
		}
	};

	// Parses received bytes: '(' length header[2] payload checksum ')'
	static Handler frameHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries one decoded byte, as RelayThread forwards it; it goes into rawBuf
			// before any state check, so rawBuf also holds bytes of failed frames until some frame
			// reaches state 7.
			char received = (char) msg.what;
			writeRawByte(received);
			int index = 0;
			// A break leaves the switch for the reset at the end, which drops back to state 1; a
			// return keeps the state just set for the next byte.
			switch (parseState) {
				case 0:
					return;
				// State 1 moves to 2 on any byte except 0xAA while frameType is 11; that byte
				// instead clears the sequence counters and stays in state 1.
				case 1:
					if (received == '(' || received != 0xAA || frameType != 0x0B) {
						parseState = 2;
						return;
					}
					parseState = 1;
					seqNum = 0;
					seqCount = 0;
					return;
				// State 2 accepts only the byte 1; anything else resets.
				case 2:
					if (received == 1) {
						parseState = 3;
						return;
					}
					break;
				// State 3 takes the payload length; a value over 64 cannot fit payload and resets.
				case 3:
					if (received > payload.length) {
						break;
					}
					payloadLength = received;
					parseState = 4;
					headerPos = 0;
					return;
				// State 4 maps the header pair: 0,0, 0,4, 0,6, 1,0 and 2,0 go straight to the
				// checksum state, while 0,1, 0,2, 0,3, 0,5 and 0,7 go to state 5 for payload; any
				// other pair resets.
				case 4:
					header[headerPos++] = received;
					if (headerPos >= 2) {
						headerPos = 0;
						if (header[0] == 0 && header[1] == 0) {
							frameType = 1;
							payloadPos = 0;
							parseState = 6;
							return;
						}
						if (header[0] == 0 && header[1] == 1) {
							frameType = 2;
						} else if (header[0] == 0 && header[1] == 2) {
							frameType = 3;
						} else if (header[0] == 0 && header[1] == 3) {
							frameType = 4;
						} else {
							if (header[0] == 0 && header[1] == 4) {
								frameType = 5;
								parseState = 6;
								return;
							}
							if (header[0] == 0 && header[1] == 5) {
								frameType = 6;
							} else {
								if (header[0] == 0 && header[1] == 6) {
									frameType = 7;
									parseState = 6;
									return;
								}
								if (header[0] != 0 || header[1] != 7) {
									int type;
									if (header[0] == 1 && header[1] == 0) {
										type = 8;
									} else {
										if (header[0] != 2 || header[1] != 0) {
											break;
										}
										type = 9;
									}
									frameType = (char) type;
									parseState = 6;
									return;
								}
								frameType = 12;
							}
						}
						payloadPos = 0;
						parseState = 5;
						return;
					}
					return;
				// State 5 stores bytes until payloadPos equals payloadLength; a length of 0 never
				// matches, so such a frame runs to 64 bytes and resets.
				case 5:
					if (payloadPos >= payload.length) {
						payloadPos = 0;
						break;
					}
					payload[payloadPos++] = received;
					if (payloadPos == payloadLength) {
						payloadPos = 0;
						parseState = 6;
						return;
					}
					return;
				// The checksum is the XOR of the length, the constant 1, both header bytes and the
				// first payloadLength payload bytes; length 1, header 0,3 and payload 1 give
				// 1^1^0^3^1 = 2. Kinds that skip state 5 still fold in payloadLength bytes of
				// whatever payload holds.
				case 6:
					checksum = 0;
					payloadPos = 0;
					checksum = (char) (payloadLength ^ 1 ^ header[0] ^ header[1]);
					if (payloadLength != 0) {
						for (; index < payloadLength; index++) {
							checksum ^= payload[index];
						}
					}
					if (checksum == received) {
						parseState = 7;
						return;
					}
					break;
				// State 7 reports the raw bytes whatever arrives, then acts only on ')'; any other
				// byte resets.
				case 7:
					notifyReceived();
					if (received == ')') {
						char type = frameType;
						String logMsg;
						if (type != 12) {
							switch (type) {
								case 1:
								{
									// Each handled reply posts its kind to controlHandler 2 ms
									// later; there is no null check on this path, so
									// setControlHandler must have run.
									powerReady = true;
									parseState = 1;
									responseType = 1;
									controlHandler.sendEmptyMessageDelayed(1, 2L);
									return;
								}
								case 2:
								{
									// Copies at most 11 bytes; String.copyValueOf then takes all
									// 11 chars of serialBuf.
									for (int i = 0; i < payloadLength && i < serialBuf.length; i++) {
										serialBuf[i] = payload[i];
									}
									serialNumber = String.copyValueOf(serialBuf);
									serialReady = true;
									serialPending = false;
									parseState = 1;
									controlHandler.sendEmptyMessageDelayed(2, 2L);
									return;
								}
								case 3:
								{
									qcStatus = payload[0];
									qcModeReady = true;
									qcModePending = false;
									parseState = 1;
									Log.d("My Tag", "UART_QCMODE_CHECK");
									controlHandler.sendEmptyMessageDelayed(3, 2L);
									return;
								}
								case 4:
								{
									statusCode = payload[0];
									statusReady = true;
									responseType = 4;
									parseState = 1;
									// The kind-4 message is queued before stripType or stripIndex
									// change below.
									controlHandler.sendEmptyMessageDelayed(4, 2L);
									Log.d("My Tag", "UART_STATUS_CHECK");
									// Code 0 sets stripType 1; the two groups of 0x10-step codes
									// set stripType 2 or 3; 0x11..0x81 set stripIndex 8..15 for
									// the next result reply. Other codes change neither.
									if (statusCode == 0) {
										stripType = 1;
										logMsg = "UART_STATUS_CHECK";
										break;
									}
									if (statusCode == 1) {
										stripIndex = 0;
										logMsg = "\uc815\uc0c1 \uc2a4\ud2b8\ub9bd \uc0bd\uc785!";
										break;
									}
									if (statusCode == 2) {
										logMsg = "\uc0ac\uc6a9\ud55c \uc2a4\ud2b8\ub9bd \uc0bd\uc785.";
										break;
									}
									if (statusCode == 0x10 || statusCode == 0x20 || statusCode == 0x30 || statusCode == 0x80
											|| statusCode == 0x90 || statusCode == 0xA0) {
										stripType = 2;
										return;
									}
									if (statusCode == 0x40 || statusCode == 0x50 || statusCode == 0x60 || statusCode == 0xB0
											|| statusCode == 0xC0 || statusCode == 0xD0) {
										stripType = 3;
										return;
									}
									if (statusCode == 0x11) {
										stripIndex = 8;
									} else if (statusCode == 0x21) {
										stripIndex = 9;
									} else if (statusCode == 0x31) {
										stripIndex = 10;
									} else if (statusCode == 0x41) {
										stripIndex = 11;
									} else if (statusCode == 0x51) {
										stripIndex = 12;
									} else if (statusCode == 0x61) {
										stripIndex = 13;
									} else if (statusCode == 0x71) {
										stripIndex = 14;
									} else if (statusCode == 0x81) {
										stripIndex = 15;
									}
									return;
								}
								case 5:
								{
									responseType = 5;
									parseState = 1;
									ackReady = true;
									controlHandler.sendEmptyMessageDelayed(5, 2L);
									return;
								}
								case 6:
								{
									resultReady = true;
									responseType = 6;
									// Big-endian 16-bit values built from six payload bytes; 0x04
									// then 0xC4 gives 4*256 + 196 = 1220.
									tempRaw = payload[0] * 256 + payload[1];
									glucoseValue = payload[2] * 256 + payload[3];
									glucoseRaw = payload[4] * 256 + payload[5];
									parseState = 1;
									// converts the AD value with the calibration of the inserted strip type
									calc:
									{
										int result = 0;
										// Both branches for stripType 1 compute the same value:
										// raw*1000/6100 truncated, then 15/10000 of it added per
										// unit of tempRaw below 240. Raw 1220 and tempRaw 220 give
										// 200 + 20*200*15/10000 = 206.
										if (stripType == 1) {
											float value;
											if (glucoseRaw <= 1750) {
												int base = (int) ((glucoseRaw - 10.0F + 10.0F) * 1000.0F / 6100.0F);
												float baseValue = base <= 0 ? 0 : base;
												value = baseValue + (240.0F - tempRaw) * baseValue * 15.0F / 10000.0F;
												if (value <= 0.0F) {
													value = 0.0F;
												}
											} else {
												int base = (int) ((glucoseRaw - 10.0F + 10.0F) * 1000.0F / 6100.0F);
												float baseValue = base <= 0 ? 0 : base;
												value = baseValue + (240.0F - tempRaw) * baseValue * 15.0F / 10000.0F;
												if (value <= 0.0F) {
													value = 0.0F;
												}
											}
											result = (int) value;
										} else if (stripType == 2) {
											// stripIndex must be 8..15 here so that offset is a
											// column 0..7. Column 0, raw 1000 and tempRaw 200 use
											// row 0 with slope 6140, intercept 280 and factor 18:
											// (1000-280+10)*1000/6140 gives 118, and 118 +
											// 40*118*18/10000 gives 126.
											int offset = stripIndex - 8;
											int row = 0;
											for (; row < 5; row++) {
												int cell = row * 8 + offset;
												if (glucoseRaw < adMaxTable[cell]) {
													int slope = slopeTable[cell];
													int intercept = slopeTable[cell + 40];
													int tempFactor = slopeTable[cell + 80];
													int base = (int) ((glucoseRaw - (float) intercept / 10.0 + 10.0) * 1000.0 / (float) slope);
													float baseValue = base <= 0 ? 0 : base;
													result = (int) (baseValue + (240.0F - tempRaw) * baseValue * tempFactor / 10000.0F);
													if (result <= 0) {
														result = 0;
													}
													break;
												}
											}
											// No row matched, which for these bounds means raw
											// 4095 or more, so the labelled block is left and
											// glucoseResult keeps its previous value.
											if (row >= 5) {
												break calc;
											}
										} else if (stripType == 3) {
											// Same scheme with adMaxTableAlt and interceptTable;
											// column 0, raw 1000 and tempRaw 240 give
											// (1000-130+10)*1000/3700 = 237.
											int offset = stripIndex - 8;
											int row = 0;
											for (; row < 5; row++) {
												int cell = row * 8 + offset;
												if (glucoseRaw < adMaxTableAlt[cell]) {
													int slope = interceptTable[cell];
													int intercept = interceptTable[cell + 40];
													int tempFactor = interceptTable[cell + 80];
													int base = (int) ((glucoseRaw - (float) intercept / 10.0 + 10.0) * 1000.0 / (float) slope);
													float baseValue = base <= 0 ? 0 : base;
													result = (int) (baseValue + (240.0F - tempRaw) * baseValue * tempFactor / 10000.0F);
													if (result <= 0) {
														result = 0;
													}
													break;
												}
											}
											if (row >= 5) {
												break calc;
											}
										} else {
											// Default for any other stripType, including 0 before
											// a status reply; both branches equal the stripType 1
											// formula.
											float value;
											if (glucoseRaw <= 1510) {
												int base = (int) ((glucoseRaw - 10.0F + 10.0F) * 1000.0F / 6100.0F);
												float baseValue = base <= 0 ? 0 : base;
												value = baseValue + (240.0F - tempRaw) * baseValue * 15.0F / 10000.0F;
												if (value <= 0.0F) {
													value = 0.0F;
												}
											} else {
												int base = (int) ((glucoseRaw - 10.0F + 10.0F) * 1000.0F / 6100.0F);
												float baseValue = base <= 0 ? 0 : base;
												value = baseValue + (240.0F - tempRaw) * baseValue * 15.0F / 10000.0F;
												if (value <= 0.0F) {
													value = 0.0F;
												}
											}
											result = (int) value;
										}
										glucoseResult = result;
									}
									Log.d("My Tag", "tempResult :" + tempRaw);
									Log.d("My Tag", "glucoseResult :" + glucoseValue);
									Log.d("My Tag", "glucoseResultAD :" + glucoseRaw);
									Log.d("My Tag", "mfGlucoseResult :" + glucoseResult);
									controlHandler.sendEmptyMessageDelayed(6, 2L);
									return;
								}
								case 7:
								{
									fixReady = true;
									responseType = 7;
									parseState = 1;
									controlHandler.sendEmptyMessageDelayed(7, 2L);
									return;
								}
								// Kinds 8 and 9 end here with no post and parseState still 7; the
								// next '(' a decoder finds sets it back to 1.
								default:
									return;
							}
						} else {
							// The first three payload bytes are ASCII digits, so '1', '2', '3'
							// give 1*100 + 2*10 + 3 = 123.
							versionCode = (payload[0] - 48) * 100 + (payload[1] - 48) * 10 + (payload[2] - 48);
							firmwareVersion = LogUtils.charsToString(payload, 3);
							versionReady = true;
							versionPending = false;
							parseState = 1;
							controlHandler.sendEmptyMessageDelayed(12, 2L);
							logMsg = "UART_CHECK_VERSION";
						}
						Log.d("My Tag", logMsg);
						return;
					}
					break;
				default:
					return;
			}
			// Every break lands here, so a bad byte restarts the search for the next frame.
			parseState = 1;
		}
	};

	// Builds a command frame (or takes raw hex / ascii data) and plays it as audio
	static Handler sendHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			short[] trackBuffer = new short[minTrackBufferSize];
			char[] frame = new char[64];
			for (int i = 0; i < frame.length; i++) {
				frame[i] = 0;
			}
			// arg1 picks the source: 100 is a space-separated hex string in obj, 200 is the first
			// arg2 characters of obj, and any other value builds the fixed command msg.what.
			int mode = msg.arg1;
			char length = 7;
			if (mode == 100) {
				// 64 or more tokens are refused before parsing; only tokens of exactly two
				// characters after trim count, so "28 2 0A" yields 0x28 and 0x0A.
				String[] tokens = ((String) msg.obj).split(" ");
				if (tokens.length >= 64) {
					Log.e("Library", "Sending Data is too BIG over 64");
					return;
				}
				int count = 0;
				for (int i = 0; i < tokens.length; i++) {
					String token = tokens[i];
					if (token.trim().length() == 2) {
						frame[count] = (char) ((Character.digit(token.charAt(0), 16) << 4) + Character.digit(token.charAt(1), 16));
						count++;
					}
				}
				length = (char) count;
			} else if (msg.arg1 != 200) {
				// Fixed commands are seven bytes: '(', bytes 1 to 4, their XOR, then ')'. Command
				// 3 is 2, 0, 0, 7 with checksum 2^0^0^7 = 5.
				switch (msg.what) {
					case 0:
					{
						frame[0] = '(';
						frame[1] = 2;
						frame[2] = 0;
						frame[3] = 0;
						frame[4] = 1;
						char sum = 0;
						for (int i = 1; i < 5; i++) {
							sum ^= frame[i];
						}
						frame[5] = sum;
						frame[6] = ')';
						break;
					}
					case 1:
					{
						frame[0] = '(';
						frame[1] = 2;
						frame[2] = 0;
						frame[3] = 1;
						frame[4] = 0;
						char sum = 0;
						for (int i = 1; i < 5; i++) {
							sum ^= frame[i];
						}
						frame[5] = sum;
						frame[6] = ')';
						break;
					}
					case 2:
					{
						frame[0] = '(';
						frame[1] = 2;
						frame[2] = 0;
						frame[3] = 2;
						frame[4] = 0;
						char sum = 0;
						for (int i = 1; i < 5; i++) {
							sum ^= frame[i];
						}
						frame[5] = sum;
						frame[6] = ')';
						break;
					}
					case 3:
					{
						frame[0] = '(';
						frame[1] = 2;
						frame[2] = 0;
						frame[3] = 0;
						frame[4] = 7;
						char sum = 0;
						for (int i = 1; i < 5; i++) {
							sum ^= frame[i];
						}
						frame[5] = sum;
						frame[6] = ')';
						break;
					}
					case 4:
					{
						frame[0] = '(';
						frame[1] = 2;
						frame[2] = 0;
						frame[3] = 0;
						frame[4] = 2;
						char sum = 0;
						for (int i = 1; i < 5; i++) {
							sum ^= frame[i];
						}
						frame[5] = sum;
						frame[6] = ')';
						break;
					}
					case 5:
					{
						frame[0] = '(';
						frame[1] = 2;
						frame[2] = 0;
						frame[3] = 3;
						frame[4] = 0;
						char sum = 0;
						for (int i = 1; i < 5; i++) {
							sum ^= frame[i];
						}
						frame[5] = sum;
						frame[6] = ')';
						break;
					}
					case 6:
					{
						frame[0] = '(';
						frame[1] = 2;
						frame[2] = 0;
						frame[3] = 4;
						frame[4] = 0;
						char sum = 0;
						for (int i = 1; i < 5; i++) {
							sum ^= frame[i];
						}
						frame[5] = sum;
						frame[6] = ')';
						break;
					}
					case 7:
					{
						frame[0] = '(';
						frame[1] = 2;
						frame[2] = 0;
						frame[3] = 0;
						frame[4] = 3;
						char sum = 0;
						for (int i = 1; i < 5; i++) {
							sum ^= frame[i];
						}
						frame[5] = sum;
						frame[6] = ')';
						break;
					}
					default:
						// An unknown command encodes nothing, yet the zeroed outBuffer is still
						// written and played.
						length = 0;
						break;
				}
			} else {
				String text = (String) msg.obj;
				Log.w("Library", "send ascii:" + text);
				// arg2 is the character count and must not exceed the length of obj; 64 or more is
				// refused.
				int count = msg.arg2;
				if (count >= 64) {
					Log.e("Library", "Sending Data is too BIG over 64");
					return;
				}
				for (int i = 0; i < count; i++) {
					frame[i] = text.charAt(i);
				}
				length = (char) count;
			}
			// outBuffer is cleared and then written in full, so every send plays 0.5 s, with
			// silence after the encoded bytes.
			for (int i = 0; i < outBuffer.length; i++) {
				outBuffer[i] = 0;
			}
			outPos = 0;
			// Each byte takes 560 shorts in encodeByte, so a 63-byte frame needs 35280 of the
			// 44100.
			for (int i = 0; i < length; i++) {
				encodeByte(frame[i]);
			}
			if (ctrlTrack != null) {
				// Reports the bytes being sent to controlHandler before the audio is written.
				flushOutBuffer();
				if (LibCommon.bDebugMode) {
					LibCommon.nLogCnt = 1;
					Log.w("Library", "LOG START >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>: " + System.currentTimeMillis());
				}
				try {
					// setVolume exists from API 21; older versions get the same gain on both sides
					// through setStereoVolume.
					if (Build.VERSION.SDK_INT >= 21) {
						ctrlTrack.setVolume(volume);
					} else {
						ctrlTrack.setStereoVolume(volume, volume);
					}
					// The buffer is queued in the stream track first, and play then starts it.
					ctrlTrack.write(outBuffer, 0, outBuffer.length);
					ctrlTrack.play();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
	};


	/**
	 * Alternative calibration from the stored glucoseRaw and tempRaw. dataLen 100 or 200 picks the
	 * slope and intercept, and the result grows 1.5 % per degree below 24. Worked: dataLen 100,
	 * raw 580, tempRaw 240 give 22.5 degrees, (580-30)/5.5 = 100, factor 1.0225 and result 102.
	 * Any other dataLen leaves the slope at 0, so the quotient is infinite or NaN.
	 */
	public static int calcGlucose(int dataLen) {
		glucoseResult = 0;
		double tempCoef, corrected;
		double a_CalcGlucose = 0.0;
		float a_SlopeVal = 0;
		float a_InterceptVal = 0;
		// tempRaw/10 is integer division, so 245 and 240 both give 24 before 1.5 is subtracted.
		float a_Temperature = (float) (tempRaw/10 - 1.5);

		if(dataLen == 100) {
			a_SlopeVal = 5.5f;
			a_InterceptVal = 30.0f;
		}else if(dataLen == 200){
			a_SlopeVal = 5.6f;
			a_InterceptVal = 95.0f;
		}

		a_CalcGlucose = ((glucoseRaw - a_InterceptVal ) / a_SlopeVal );
		float temperatureVal = 24.0f;

		tempCoef = 1 + ( (1.5) * (temperatureVal - a_Temperature) ) / 100;
		corrected = a_CalcGlucose * tempCoef;
		glucoseResult = (int) corrected;
		LogUtils.logDebug("MY TAG","aCalcGlucose:"+ a_CalcGlucose +" aSlopeVal:"+a_SlopeVal+" aInterceptVal:"+a_InterceptVal+ " aTempCoef:"+tempCoef+" aCalcGlucoseTemp:"+corrected+" glucoseResult:"+glucoseResult+ " a_Temperature:" + tempRaw);
		return glucoseResult;
	}

	/**
	 * Null until a serial reply has been parsed.
	 */
	public static String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Rebuilds the output side: stops earlier audio, creates the tracks and starts the tone
	 * thread, plus the dual-track thread when enabled. The calling thread sleeps 1 s before the
	 * power thread starts and 0.5 s more before the dual thread.
	 */
	public static void startSession(Context ctx)
	{
		stopAudio();
		context = ctx;
		// For modelType 5 the tracks and audio routing are set up on the power thread instead,
		// after the 1 s wait, so ctrlTrack stays null until then.
		if (modelType != 5) {

			if (AudioUartReceiver.dBufferEnabled) {
				// 88200 bytes are 0.5 s of 16-bit stereo at 44100 Hz, and 44100 bytes are 0.25 s.
				ctrlTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 88200, AudioTrack.MODE_STREAM);
				powerTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 88200, AudioTrack.MODE_STREAM);
				if (AudioUartReceiver.dualTrackEnabled) {
					dualTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 88200, AudioTrack.MODE_STREAM);
				}
			} else {
				ctrlTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
				powerTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
				if (AudioUartReceiver.dualTrackEnabled) {
					dualTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
				}
			}

			// Each effect is created on the power track's session with priority 32767 and released
			// at once.
			new Virtualizer(32767, powerTrack.getAudioSessionId()).release();
			new EnvironmentalReverb(32767, powerTrack.getAudioSessionId()).release();
			// Sets normal routing with microphone unmuted and speakerphone and SCO off, then
			// raises the music stream to its maximum; FLAG_SHOW_UI shows the volume panel.
			AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			am.setMicrophoneMute(false);
			am.setSpeakerphoneOn(false);
			am.setBluetoothScoOn(false);
			am.setMode(AudioManager.MODE_NORMAL);

			int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
			Log.d("My Tag", "max volume" + maxVolume);
		}
		
		// The new thread checks Thread.interrupted once, before it plays; the play loop itself
		// watches only stopPower.
		if(powerThread != null) {
			powerThread.interrupt();
			powerThread = null;
		}
		
		powerThread = new Thread(new Runnable()
		{		
			@Override
			public void run() {
				if (!Thread.interrupted()) {

					if (modelType == 5) {
						ctrlTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
						powerTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
						AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						am.setMicrophoneMute(false);
						am.setSpeakerphoneOn(false);
						am.setBluetoothScoOn(false);
						am.setMode(AudioManager.MODE_NORMAL);
						int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
						Log.d("My Tag", "max volume" + maxVolume);
						Log.d("TH_IN_UART", "POW THD IN");
					}
					// Clears the stop flag and sets recording, which the decoder loops test as
					// well.
					stopPower = false;
					recording = true;
					try {
						// Blocks in the write loop until stopAudio sets stopPower; any exception
						// thrown there is swallowed.
						playPowerTrack();
					}
					catch (Exception e) {

					}
					// Runs once the play loop has ended.
					uartHandler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}

		}, "Power Thread");
		
		// A daemon thread does not keep the process alive.
		powerThread.setDaemon(true);
		
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		powerThread.start();
		if (AudioUartReceiver.dualTrackEnabled) {
			if (dualThread != null) {
				dualThread.interrupt();
				dualThread = null;
			}
			dualThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (!Thread.interrupted()) {

						stopTone = false;
						try {
							playDualTrack();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, "Power Thread");
			dualThread.setDaemon(true);
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dualThread.start();
		}
	}

	/**
	 * Must run before replies arrive: frameHandler posts reply kinds here without a null check,
	 * while notifyReceived and flushOutBuffer skip the post when the handler is null.
	 */
	public static void setControlHandler(Handler handler)
	{
		controlHandler = handler;
	}

	/**
	 * Hands a copy of the bytes in rawBuf to controlHandler as obj, with arg1 the count and arg2
	 * 100 to tell it from sends (200); what stays 0, which no reply kind uses. rawBuf is then
	 * cleared for the next frame.
	 */
	private static void notifyReceived()
	{
		char[] received = new char[rawLen];
		for (int i = 0; i < rawLen; i++)
			received[i] = rawBuf[i];
		if(LibCommon.bDebugMode) {
			String testBuf = "";
			for (int i = 0; i < rawLen; i++) {
				if (i > 0) testBuf = testBuf + " ";
				testBuf = testBuf + String.format("%c", (int) received[i]);
			}
			Log.w("Library", "################## notifyRecvBuf: " + testBuf);
		}
		if (controlHandler != null) {
			Message msg = new Message();
			msg.arg1 = rawLen;
			msg.arg2 = 100;
			msg.obj = received;
			controlHandler.sendMessage(msg);
		}
		clearRawBuffer();
	}
	
	/**
	 * rawLen returns to 0 only in notifyReceived, so bytes keep piling up until a frame reaches
	 * state 7.
	 */
	private static void writeRawByte(char c)
	{
		rawBuf[(rawLen++)] = c;
	}

	/**
	 * Zeroes all 1,048,576 entries, not only the used ones.
	 */
	private static void clearRawBuffer() {
		rawLen = 0;
		for (int i=0; i<rawBuf.length; i++) {
			rawBuf[i] = 0;
		}
	}
	
	private static void writeOutByte(char c)
	{
		outBuf[(outLen++)] = c;
	}

	private static void clearOutBuffer() {
		outLen = 0;
		for (int i=0; i<outBuf.length; i++) {
			outBuf[i] = 0;
		}
	}

	/**
	 * Reports the bytes of the current send with arg2 200; outBuf is cleared even when no handler
	 * is set.
	 */
	private static void flushOutBuffer() {
		if(outLen > 0) {
			char[] sent = new char[outLen];
			for (int i = 0; i < outLen; i++)
				sent[i] = outBuf[i];
			if (controlHandler != null) {
				Message msg = new Message();
				msg.arg1 = outLen;
				msg.arg2 = 200;
				msg.obj = sent;
				controlHandler.sendMessage(msg);
			}
		}
		clearOutBuffer();
	}

	// Encodes one byte as audio: lead-in, start wave, 8 data waves (MSB first), stop wave, silence
	private static void encodeByte(char c)
	{

		// Records the byte for flushOutBuffer before any audio is written.
		writeOutByte(c);
		// Each pair of writes is one stereo frame: the left sample carries the signal and the
		// right is 0. Ten frames at -1000 lead in.
		for(int i=0; i < 10; i++ ){
			outBuffer[(outPos++)] = (short) -1000;
			outBuffer[(outPos++)] = (short) 0;
		}

		for(int i=0; i < 22; i++ ) {
			outBuffer[(outPos++)] = (short) zeroBitWave[i];
			outBuffer[(outPos++)] = (short) 0;
		}

		// nBit counts 8 down to 1, so bit 7 goes first; '(' (0x28) sends 0, 0, 1, 0, 1, 0, 0, 0.
		for (int nBit=8; nBit > 0; nBit--) {

			if (((c >> (nBit - 1)) & 0x01) == 1) {
				for(int i=0; i < 22; i++ ){
					outBuffer[(outPos++)] = (short) oneBitWave[i];
					outBuffer[(outPos++)] = (short) 0;
				}

			}
			else {
				for(int i=0; i < 22; i++ ){
					outBuffer[(outPos++)] = (short) zeroBitWave[i];
					outBuffer[(outPos++)] = (short) 0;
				}
			}
		}

		for (int i=0; i < 22; i++) {
			outBuffer[(outPos++)] = (short) zeroBitWave[i];
			outBuffer[(outPos++)] = (short) 0;
		}

		// Per byte: 10 + 22*10 + 50 = 280 stereo frames, 560 shorts, about 6.3 ms at 44100 Hz.
		for (int i=0; i < 50; i++) {
			outBuffer[(outPos++)] = (short) 0;
			outBuffer[(outPos++)] = (short) 0;
		}
	}

	/**
	 * Each loader applies its key only when present with the exact boxed type it expects, so an
	 * Integer under freqOfTone is ignored, and a key mapped to null throws from getClass.
	 * initAudio calls configureForModel, whose every branch sets volume and modelType, so values
	 * loaded before initAudio can be overwritten.
	 */
	public static void loadConfig(Map<String, Object> config)
	{
		loadDBuffer("dBuffer", config);
		loadModelType("deviceModelStatus", config);
		loadMicSource("oldModel", config);
		loadVolume("maximumPowerLevel", config);
		loadToneFreq("freqOfTone", config);
		loadDualTrack("dPower", config);
		loadVoiceRecognition("vr", config);
		loadTriggerLevel("thValue", config);
		loadHighLevel("highThValue", config);
		loadLowLevel("lowThValue", config);
	}

	public static String getVersion() {
		return firmwareVersion;
	}

	public static char getStatusCode() {
		return statusCode;
	}

	public static char getQcStatus() {
		return qcStatus;
	}

	public static int getGlucoseResult() {
		return glucoseResult;
	}

    private static void loadVoiceRecognition(String key, Map<String, Object> config)
	{
		if ((config.containsKey(key)) && (config.get(key).getClass().equals(Boolean.class)))
			useVoiceRecognition = ((Boolean)config.get(key)).booleanValue();
	}
	
	private static void loadMicSource(String key, Map<String, Object> config)
	{
		if ((config.containsKey(key)) && (config.get(key).getClass().equals(Boolean.class)))
			useMicSource = ((Boolean)config.get(key)).booleanValue();
	}

	/**
	 * Expects a Character, for example Character.valueOf((char) 5) for the waveform decoder.
	 */
	private static void loadModelType(String key, Map<String, Object> config)
	{
		if ((config.containsKey(key)) && (config.get(key).getClass().equals(Character.class)))
			modelType = ((Character)config.get(key)).charValue();

	}
	
	/**
	 * Accepts only a Long; 0 keeps the current frequency.
	 */
	private static void loadToneFreq(String key, Map<String, Object> config)
	{
		if ((config.containsKey(key)) && (config.get(key).getClass().equals(Long.class))){
			Long tempFreq =((Long)config.get(key));
			if(tempFreq.longValue() != 0)
			toneFreq = tempFreq.doubleValue();
		}
	}

	/**
	 * Accepts a Double or a Long; zero keeps the current gain, and a Long of 1 gives full gain.
	 */
	private static void loadVolume(String key, Map<String, Object> config)
	{
		if ((config.containsKey(key)) && 
				(config.get(key).getClass().equals(Double.class))){
				Double tempVolume =((Double)config.get(key)).doubleValue();
				if(tempVolume == 0) return;
				volume = tempVolume.floatValue();
		}
		else if ((config.containsKey(key)) && 
				(config.get(key).getClass().equals(Long.class))){
				Long tempVolume =((Long)config.get(key));
				if(tempVolume.longValue() == 0)return;
				volume = tempVolume.floatValue();
		}
	}
	
	// Picks volume, tone, thresholds, record source and decoder for the phone model
	public static void configureForModel()
	{
		// The first matching branch wins, so an exact model test must precede any startsWith test
		// covering it. Fields a branch leaves out keep earlier values. The dBuffer, dual-track
		// and voice-recognition flags are only ever set true here.
		if ((Build.MODEL.equals("SHV-E210S")) || (Build.MODEL.equals("SHV-E210K")) || (Build.MODEL.equals("SHV-E210L")))
		{
			Log.d("My Tag", "MODEL:\ud55c\uad6d \uac24\ub7ed\uc2dc 3 ");
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if ((Build.MODEL.equals("GT-I9300")) || (Build.MODEL.equals("GT-I9300T")))
		{
			Log.d("My Tag", "MODEL:International 3G \uac24\ub7ed\uc2dc 3 ");
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if (Build.MODEL.equals("SGH-M919V"))
		{
			Log.d("My Tag", "MODEL:SGH-M919V ");
			volume = 1.0f;
			modelType = 0;
		}
		else if (Build.MODEL.equals("LG-K500"))
		{
			Log.d("My Tag", "LG-K500 X SCREEN");
			volume = 1.0f;
			modelType = 0;
			toneFreq = 18500.0;
			useVoiceRecognition = true;
			dualTrackEnabled = true;
		}
		else if (Build.MODEL.equals("LG-H840"))
		{
			Log.d("My Tag", "LG-H840 G5 SE");
			volume = 0.48f;
			modelType = 0;
			useVoiceRecognition = true;
		}
		else if (Build.MODEL.equals("SM-E500M"))
		{
			Log.d("My Tag", "SM-E500M");
			volume = 1.0f;
			modelType = 0;
			triggerLevel = -2000;
			highLevel = 1300;
			lowLevel = -1300;
			useVoiceRecognition = true;
			dualTrackEnabled = true;
		}
		else if ((Build.MODEL.equals("GT-I9305")) || (Build.MODEL.equals("GT-I9305T")))
		{
			Log.d("My Tag", "MODEL:International LTE \uac24\ub7ed\uc2dc 3 ");
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if (((Build.MODEL.equals("SGH-T999")) || (Build.MODEL.equals("SAMSUNG-SGH-T999"))))
		{
			Log.d("My Tag", "MODEL:United Status& CANADA \uac24\ub7ed\uc2dc 3 ");
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if ((Build.MODEL.equals("SGH-I747")) || (Build.MODEL.equals("SAMSUNG-SGH-I747")))
		{
			Log.d("My Tag", "MODEL:United Status& CANADA LTE \uac24\ub7ed\uc2dc 3 ");
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if (((Build.MODEL.equals("SCH-R530")) || (Build.MODEL.equals("SCH-I535")) || (Build.MODEL.equals("SPH-L710"))))
		{
			Log.d("My Tag", "MODEL:United Status LTE \uac24\ub7ed\uc2dc 3 ");
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if (Build.MODEL.equals("SHW-M380W"))
		{
			Log.d("My Tag", "MODEL:\ud55c\uad6d \uac24\ub7ed\uc2dc Tab 10.1 ");
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if ((Build.MODEL.equals("SGH-I777")) || (Build.PRODUCT.equals("SGH-I777")))
		{
			Log.d("My Tag", "MODEL:\ubbf8\uad6d \uac24\ub7ed\uc2dc 2 ");
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if (Build.MODEL.equals("GT-N7100"))
		{
			Log.d("My Tag", "MODEL: \uc778\ub3c4 \ub178\ud2b82 ");
			volume = 0.9f;
			modelType = 0;
			useMicSource = true;
		}
		else if ((Build.MODEL.equals("SM-N900S")) || (Build.MODEL.equals("SM-N900K")) || (Build.MODEL.equals("SM-N900L")))
		{
			Log.d("My Tag", "MODEL: \ud55c\uad6d \uc0bc\uc131 \uac24\ub7ed\uc2dc\ub178\ud2b83 ");
			triggerLevel = -6000;
			highLevel = 1000;
			lowLevel = -1000;
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if ((Build.MODEL.equals("SM-N900A")) || (Build.MODEL.equals("SM-N900T")) || (Build.MODEL.equals("SM-N900P")) || (Build.MODEL.equals("SM-N900V")))
		{
			Log.d("My Tag", "MODEL: \ubbf8\uad6d \uc0bc\uc131 \uac24\ub7ed\uc2dc\ub178\ud2b83 ");
			triggerLevel = -6000;
			highLevel = 1000;
			lowLevel = -1000;
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if ((Build.MODEL.equals("SM-N9002")) || (Build.MODEL.equals("SM-N9006")) || (Build.MODEL.equals("SM-N9008V")) || (Build.MODEL.equals("SM-N9008")) || (Build.MODEL.equals("SM-N9009")))
		{
			Log.d("My Tag", "MODEL: \uc911\uad6d \uc0bc\uc131 \uac24\ub7ed\uc2dc\ub178\ud2b83 ");
			triggerLevel = -6000;
			highLevel = 1000;
			lowLevel = -1000;
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if ((Build.MODEL.equals("SC-01F")) || (Build.MODEL.equals("SCL22")))
		{
			Log.d("My Tag", "MODEL: \uc77c\ubcf8 \uc0bc\uc131 \uac24\ub7ed\uc2dc\ub178\ud2b83 ");
			triggerLevel = -6000;
			highLevel = 1000;
			lowLevel = -1000;
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if (Build.MODEL.startsWith("SM-N900"))
		{
			Log.d("My Tag", "MODEL: \uac24\ub7ed\uc2dc NOTE3 ");
			triggerLevel = -6000;
			highLevel = 1000;
			lowLevel = -1000;
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if (Build.MODEL.equals("SM-N7505"))
		{
			Log.d("My Tag", "MODEL: \uac24\ub7ed\uc2dc NOTE3 \ub124\uc624 LTE ");
			triggerLevel = -6000;
			highLevel = 1000;
			lowLevel = -1000;
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if (Build.MODEL.equals("SM-G900V"))
		{
			// Splits on the exact release string: that one release gets decoder 3 with trigger
			// 500, and any other gets decoder 1 with trigger -600.
			if (Build.VERSION.RELEASE.equals("4.4.4")) {
				Log.d("My Tag", "MODEL: \ubbf8\uad6d \uac24\ub7ed\uc2dc S5 ");
				triggerLevel = 500;
				volume = 1.0f;
				modelType = 3;
				useMicSource = true;
			} else {
				Log.d("My Tag", "MODEL: \ubbf8\uad6d \uac24\ub7ed\uc2dc S5 ");
				triggerLevel = -600;
				volume = 1.0f;
				modelType = 1;
				useMicSource = true;
			}
		}
		else if (Build.MODEL.startsWith("SM-G900")) {
			// useMicSource is set first and cleared again for API 23 and later, which use the
			// voice-recognition source and decoder 0; API 21 and 22 use decoder 4, older versions
			// decoder 2.
			useMicSource = true;
			if (Build.VERSION.SDK_INT >= 23) {
				Log.d("My Tag", "MODEL: \ud55c\uad6d \uac24\ub7ed\uc2dc S5 6.0 Marshmallow ");
				triggerLevel = -2000;
				volume = 1.0f;
				modelType = 0;
				useMicSource = false;
				useVoiceRecognition = true;
			} else if (Build.VERSION.SDK_INT >= 21) {
				Log.d("My Tag", "MODEL: \ud55c\uad6d \uac24\ub7ed\uc2dc S5 5.0 Lollipop  ");
				triggerLevel = 400;
				volume = 1.0f;
				modelType = 4;
			} else {
				Log.d("My Tag", "MODEL: \uac24\ub7ed\uc2dc S5 ");
				triggerLevel = 800;
				volume = 1.0f;
				modelType = 2;
			}
		}
		else if(Build.MODEL.startsWith("SM-G906")){
			useVoiceRecognition = true;
			volume = 1.0f;
			modelType = 0;
		}
		else if (Build.MODEL.equals("SM-G530H"))
		{
			useVoiceRecognition = true;
			dualTrackEnabled = true;
			toneFreq = 19000.0;
			volume = 1.0f;
			modelType = 0;
		}
		else if (Build.MODEL.equals("LG-D722") || Build.MODEL.equals("5017A"))
		{
			useVoiceRecognition = true;
			dualTrackEnabled = true;
			toneFreq = 19000.0;
			volume = 1.0f;
			modelType = 0;
			triggerLevel = -2000;
			highLevel = 1300;
			lowLevel = -1300;
		}
		else if ( Build.MODEL.equals("Nexus 5X"))
		{
			useVoiceRecognition = true;
			volume = 1.0f;
			modelType = 0;
			dualTrackEnabled = true;
		}
		else if ( Build.MODEL.equals("XT1064"))
		{
			useVoiceRecognition = true;
			toneFreq = 18000.0;
			volume = 0.7f;
			modelType = 0;
		}
		else if (Build.MODEL.equals("SM-G935F"))
		{
			Log.d("My Tag", "MODEL : Mexico- S7Edge");
			volume = 1.0f;
			modelType = 0;
			dBufferEnabled = true;
			useVoiceRecognition = true;
		}
		else if (Build.MODEL.startsWith("SM-G920")
				|| Build.MODEL.startsWith("SM-G925")
				|| Build.MODEL.startsWith("SM-G930")
				|| Build.MODEL.startsWith("SM-G935")
				|| Build.MODEL.startsWith("SM-N920"))
		{
			Log.d("My Tag", "MODEL : S6 S6 Edge S7 S7Edge");
			triggerLevel = -6000;
			highLevel = 4000;
			lowLevel = -4000;
			volume = 1.0f;
			modelType = 0;
			dBufferEnabled = true;
			useVoiceRecognition = true;
		}
		else if (Build.MODEL.startsWith("SM-A800"))
		{
			Log.d("My Tag", "MODEL : A8");
			triggerLevel = -2000;
			highLevel = 1300;
			lowLevel = -1300;
			volume = 1.0f;
			modelType = 0;
			dualTrackEnabled = true;
			dBufferEnabled = true;
		}
		else if (Build.MODEL.startsWith("SM-A500"))
		{
			Log.d("My Tag", "MODEL : SM-A500S");
			triggerLevel = -2000;
			highLevel = 1300;
			lowLevel = -1300;
			volume = 1.0f;
			modelType = 0;
			useVoiceRecognition = true;
			dualTrackEnabled = true;
		}
		else if (Build.MODEL.startsWith("SM-J500"))
		{
			Log.d("My Tag", "MODEL :  SM-J500");
			triggerLevel = -2000;
			highLevel = 1300;
			lowLevel = -1300;
			volume = 1.0f;
			modelType = 0;
			useVoiceRecognition = true;
			dualTrackEnabled = true;
		}
		else if (Build.MODEL.startsWith("SM-N915") || Build.MODEL.startsWith("LG-V410") ||Build.MODEL.startsWith("SM-N910"))
		{
			Log.d("My Tag", "MODEL : Galaxy Win Galaxy LG-V410");
			volume = 1.0f;
			modelType = 0;
			dualTrackEnabled = true;
			useVoiceRecognition= true;
		}
		else if (Build.MODEL.startsWith("SM-A700"))
		{
			Log.d("My Tag", "MODEL : Galaxy A7");
			triggerLevel = -2000;
			highLevel = 1300;
			lowLevel = -1300;
			volume = 1.0f;
			modelType = 0;
			useVoiceRecognition = true;
		}
		else if(Build.MODEL.startsWith("LG-F700")){
			Log.d("My Tag", "MODEL : LG G5");
			triggerLevel = -2000;
			highLevel = 22000;
			lowLevel = -1300;
			volume = 1.0f;
			// modelType 5 selects decodeUartWaveform and moves track setup into the power thread.
			modelType = 5;
		}
		else if(Build.MODEL.startsWith("LG-F510") || Build.MODEL.startsWith("LG-F320")){
			Log.d("My Tag", "MODEL : GFlex2 G2");
			volume = 1.0f;
			modelType = 0;
			useVoiceRecognition = true;
		}
		else if(Build.MODEL.startsWith("LG-F400") || Build.MODEL.startsWith("LG-F460") || Build.MODEL.startsWith("LG-F350")){
			Log.d("My Tag", "MODEL : G3");
			volume = 1.0f;
			modelType = 0;
			useVoiceRecognition = true;
		}
		else if(Build.MODEL.startsWith("LG-F500")){
			Log.d("My Tag", "MODEL : G4");
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
		}
		else if (Build.MODEL.equals("SM-A710M")) {
			Log.d("My Tag", "SM-A710M A7(2016) Mexico");
			volume = 1.0f;
			modelType = 0;
			toneFreq = 18000.0;
			dBufferEnabled = true;
			dualTrackEnabled = true;
			useVoiceRecognition = true;
		}
		else if (Build.MODEL.equals("SM-A510M")){
			Log.d("My Tag", "SM-A510M Galaxy A5 Mexico");
			volume = 1.0f;
			modelType = 0;
			toneFreq = 18000.0;
			dBufferEnabled = true;
			dualTrackEnabled = true;
			useVoiceRecognition = true;
		}
		else if (Build.MODEL.equals("SM-G925I")){
			Log.d("My Tag", "SM-G925I Galaxy S6Edge Mexico");
			volume = 1.0f;
			modelType = 0;
			toneFreq = 18000.0;
			dBufferEnabled = true;
			dualTrackEnabled = true;
			useVoiceRecognition = true;
		}
		else if (Build.MODEL.equals("SM-J700M")) {
			Log.d("My Tag", "SM-J700M Galaxy J7 Mexico");
			volume = 1.0f;
			modelType = 0;
			triggerLevel = -3000;
			highLevel = 2000;
			lowLevel = -2000;
			dBufferEnabled = true;
			dualTrackEnabled = true;
			useVoiceRecognition = true;
		}
		else if (Build.MODEL.equals("XT1563"))
		{
			Log.w("My Tag", "XT1563 MotoX Play Mexico");
			volume = 1.0f;
			modelType = 0;
			toneFreq = 18000.0;
			useMicSource = true;
			dBufferEnabled = true;
			dualTrackEnabled = true;
		}
		else if (Build.MODEL.equals("MotoG3"))
		{
			Log.d("My Tag", "MotoG3 MotoG Mexico");
			volume = 1.0f;
			modelType = 0;
			toneFreq = 18000.0;
			useVoiceRecognition = true;
			dualTrackEnabled = true;
		}
		else if (Build.MODEL.equals("HUAWEI RIO-L03")) {
			Log.d("My Tag", "HUAWEI RIO-L03");
			volume = 1.0f;
			modelType = 0;
			useVoiceRecognition = true;
		}
		else if (Build.MODEL.equals("HUAWEI NXT-L09")) {
			Log.d("My Tag", "HUAWEI NXT-L09");
			volume = 1.0f;
			modelType = 0;
			useMicSource = true;
			dualTrackEnabled = true;
			toneFreq = 21500.0;
		}
		else
		{
			// Fallback for any unlisted model: decoder 0 with the voice-recognition source, other
			// fields as they were.
			Log.d("My Tag", "OTHERS");
			volume = 1.0f;
			modelType = 0;
			useVoiceRecognition = true;
		}
	}
	
	/**
	 * Allocates the sample and byte buffers, applies configureForModel, builds the tone from
	 * toneFreq, sets parseState to 1 and starts the two relay threads; the other entry points rely
	 * on all of this.
	 */
	public static void initAudio() {
		sineTable = new double[2*22050];
		toneBuffer = new short[2*44100];
		outBuffer = new short[44100];
		rawBuf = new char[1024*1024];
		outBuf = new char[1024*1024];
		configureForModel();

		// 44100 samples at 44100 Hz are exactly 1 s, so any whole-number toneFreq fits whole
		// cycles and the looped buffer has no phase jump; at 18000 Hz one cycle lasts 2.45
		// samples.
		for (int i = 0; i < 2*22050; i++) {
			sineTable[i] = Math.sin(2 * Math.PI * i / (44100.0 / toneFreq));
		}

		// left channel silent, right channel carries the power tone
		int i = 0;
		for (double dVal : sineTable) {
			toneBuffer[(i++)] = ((short) (dVal * 0));
			// toneBuffer has 88200 shorts, so the 44100 sine samples fill it as stereo frames.
			toneBuffer[(i++)] = ((short) (dVal * 32767.0D));
		}

        // Set before the threads start, so the first relayed bytes are parsed.
        parseState = 1;
        // frameThread relays decoder bytes to frameHandler and sendThread relays commands to
        // sendHandler; each forwardHandler appears only once its thread has run.
        frameThread = new RelayThread(frameHandler);
        frameThread.setDaemon(true);
        frameThread.start();
        sendThread = new ForwardingThread(sendHandler);
        sendThread.setDaemon(true);
        sendThread.start();

        // getMinBufferSize returns bytes, but the decoders use the value as a count of 16-bit samples.
        recordBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.d("My Tag", "bufferSize  : " + recordBufferSize);
        minTrackBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        Log.d("My Tag", "minBufferSize:" + minTrackBufferSize);
    }
	
	private static void loadDBuffer(String key, Map<String, Object> config)
	{
		if ((config.containsKey(key)) && (config.get(key).getClass().equals(Boolean.class)))
			dBufferEnabled = ((Boolean)config.get(key)).booleanValue();
	}
	
	private static void loadTriggerLevel(String key, Map<String, Object> config)
	{
		if ((config.containsKey(key)) && (config.get(key).getClass().equals(Integer.class)))
			triggerLevel = ((Integer)config.get(key)).intValue();
	}
	
	private static void loadHighLevel(String key, Map<String, Object> config)
	{
		if ((config.containsKey(key)) && (config.get(key).getClass().equals(Integer.class)))
			highLevel = ((Integer)config.get(key)).intValue();
	}
	
	private static void loadLowLevel(String key, Map<String, Object> config)
	{
		if ((config.containsKey(key)) && (config.get(key).getClass().equals(Integer.class)))
			lowLevel = ((Integer)config.get(key)).intValue();
	}

	private static void loadDualTrack(String key, Map<String, Object> config)
	{
		if ((config.containsKey(key)) && (config.get(key).getClass().equals(Boolean.class)))
			dualTrackEnabled = ((Boolean)config.get(key)).booleanValue();
	}
	
	/**
	 * Opens the recorder, sleeps 1 s on the caller's thread and starts the decoder thread. A
	 * failure opening the recorder is only printed, and the thread is started anyway.
	 */
	public static void startRecording()
    {
		try {
			// MIC wins when useMicSource is set. Otherwise VOICE_RECOGNITION is used with a
			// doubled buffer, else VOICE_COMMUNICATION.
			if(useMicSource) {
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);

			}
			else if(useVoiceRecognition) {
				recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize*2);
			}else{
				recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
			}

			recorder.startRecording();
			recording = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			recordThread = new Thread(new Runnable()
			{
				@Override
				public void run() {
					// modelType is read when the thread runs, not when it is created.
					if (modelType == 0) {
						decodeUartLevel();
					} else if (modelType == 1) {
						decodeUartHalf();
					} else if (modelType == 3) {
						decodeUartSmoothed();
					} else if (modelType == 4) {
						decodeUartCustom();
					} else if (modelType == 5) {
						decodeUartWaveform();
					} else {
						decodeUartSmoothedB();
					}
				}
			}, "AudioRecorder Thread");

			Thread.sleep(1000);
			recordThread.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops and releases every track and drops the thread references. When a power or dual track
	 * exists it also clears recording, which ends the decoder loop even if stopRecording has not
	 * run.
	 */
	public static void stopAudio()
	{
		Log.d("TH_IN_UART", "STOP POWER IN");
		if (powerTrack != null)
		{
			stopPower = true;
			recording = false;
			powerTrack.stop();
			powerTrack.release();
			powerTrack = null;
		}
		// The dual track is torn down only while dualTrackEnabled is still true.
		if ((AudioUartReceiver.dualTrackEnabled) && (dualTrack != null))
		{
			stopTone = true;
			recording = false;
			dualTrack.stop();
			dualTrack.release();
			dualTrack = null;
		}
		try
		{	
			if (ctrlTrack != null)
			{
				// stop() is skipped for a track that is already stopped.
				if (ctrlTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
					ctrlTrack.stop();
				ctrlTrack.release();
				ctrlTrack = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (powerThread != null)
		{
			if (powerThread != null)
				powerThread.interrupt();
			powerThread = null;
		}
		if (AudioUartReceiver.dualTrackEnabled)
		{
			if (dualThread != null)
				dualThread.interrupt();
			dualThread = null;
		}
	}
	
	/**
	 * Clearing recording ends the decoder loop at its next check; the recorder is then stopped and
	 * released, and the decoder thread is not joined.
	 */
	public static void stopRecording()
	{
		if (recorder != null)
		{
			recording = false;
			recorder.stop();
			recorder.release();
			recorder = null;
			recordThread = null;
		}
	}
	
	/**
	 * Writes the one-second tone again and again until stopPower is set; play and the volume are
	 * reapplied on each pass, and in stream mode write blocks while the track buffer is full.
	 */
	public static void playPowerTrack()
	{
		while (!stopPower) {
			powerTrack.play();
			powerTrack.setStereoVolume(volume, volume);
			powerTrack.write(toneBuffer, 0, toneBuffer.length);
		}
	}
	
	public static void playDualTrack()
	{
		while (!stopTone) {
			dualTrack.play();
			dualTrack.setStereoVolume(volume, volume);
			dualTrack.write(toneBuffer, 0, toneBuffer.length);
		}
	}


	/**
	 * Looper thread whose forwardHandler passes messages to target: with arg1 above 0 it copies
	 * arg1, arg2 and obj, otherwise only what. Raw hex (100) and ASCII (200) sends therefore keep
	 * their data, while fixed commands must use arg1 0 and arrive as what alone.
	 */
	public static class ForwardingThread extends Thread {

		public Handler target;
		public Handler forwardHandler;

		ForwardingThread(Handler target) {
			this.target = target;
		}

		@Override
		public void run() {
			// forwardHandler is created on this thread, so its messages are handled here; it stays
			// null until this point has run.
			Looper.prepare();
			forwardHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg.arg1 > 0) {
						Message newMsg = new Message();
						newMsg.arg1 = msg.arg1;
						newMsg.arg2 = msg.arg2;
						newMsg.obj = msg.obj;
						target.sendMessage(newMsg);
					}
					else {
						target.sendEmptyMessage(msg.what);
					}
				}
			};
			Looper.loop();
		}
	}

	/**
	 * Same pattern, forwarding only what, which holds one decoded byte; frameHandler gets the
	 * bytes one message at a time in the order they were posted.
	 */
	public static class RelayThread extends Thread {

	    Handler target;
	    Handler forwardHandler;

	    RelayThread(Handler target) {
	        this.target = target;
	    }

	    @Override
	    public void run() {
	        Looper.prepare();
	        forwardHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                // target.sendEmptyMessage carries over only what.
	                target.sendEmptyMessage(msg.what);
	            }
	        };
	        Looper.loop();
	    }
	}
	
	// Decodes bits from the width of the high/low pulses of the filtered signal
	public static void decodeUartLevel()
	{
		// Used for modelType 0. All counters are local, so each call starts clean, and it runs
		// until recording clears.
		short[] buffer = new short[recordBufferSize];
		short[] filtered = new short[recordBufferSize];
		short[] prevInput = {0, 0};
		short[] prevOutput = {0, 0};
		filtered[0] = 0;
		filtered[1] = 0;
		int signalStarted = 0;
		int endDetected = 0;
		int sampleCount = 0;
		int highCount = 0;
		int edgeCount = 0;
		int lowCount = 0;
		int byteReady = 0;
		int level = 1;
		int bitIndex = 1;

		while(recording)
		{
			int read = recorder.read(buffer, 0, recordBufferSize);

			if(AudioRecord.ERROR_INVALID_OPERATION != read)
			{
				// 2nd-order low-pass filter continued from the previous block
				if(prevOutput[0] == 0)
				{
					filtered[0] = 0;
					filtered[1] = 0;
				}
				else
				{
					// Continues the recursion from the last two inputs and outputs saved at the
					// end of the previous block; a prevOutput[0] of 0 counts as no history, so the
					// first block starts from zero. The sum is truncated to int before the 0.2
					// gain and then narrowed to short.
					filtered[0] = (short) ((int) (prevInput[0] * 1 + prevInput[1] * 2 + buffer[0] * 1 + prevOutput[0] * -0.1909748596
							+ prevOutput[1] * -0.3307230873) * 0.2);
					filtered[1] = (short) ((int) (prevInput[1] * 1 + buffer[0] * 2 + buffer[1] * 1 + prevOutput[1] * -0.1909748596
							+ filtered[0] * -0.3307230873) * 0.2);
				}
				// Output n+2 uses inputs n to n+2 with weights 1, 2, 1 and the two outputs before
				// it.
				int tail = read - 2;
				for (int n = 0; n < tail; n++)
				{
					filtered[n + 2] = (short) ((int) (buffer[n] * 1 + buffer[n + 1] * 2 + buffer[n + 2] * 1 + filtered[n] * -0.1909748596
							+ filtered[n + 1] * -0.3307230873) * 0.2);
				}

				for (int i = 0; i < read; i++)
				{
					int value = filtered[i];
					// While a byte is in progress, samples are classed against highLevel and
					// lowLevel; otherwise a swing past triggerLevel in either direction starts
					// one.
					if (signalStarted == 1)
					{
						if (invertSignal)
							value *= -1;
						sampleCount++;
						// Samples 190 to 219 of a byte are ignored, and at 220 the detector
						// re-arms, so a byte's bits must fall within its first 190 samples.
						if (sampleCount >= 190)
						{
							if (sampleCount >= 220)
							{
								endDetected = 0;
								sampleCount = 0;
								signalStarted = 0;
							}
						}
						else if (value <= highLevel)
						{
							// Inside the band the current level just keeps counting.
							if (value >= lowLevel && value <= highLevel)
							{
								if (level != stateLow)
								{
									level = stateHigh;
									highCount++;
								}
								else
								{
									lowCount++;
									level = stateLow;
								}
							}
							else
							{
								// A drop below lowLevel from high is a falling edge; the first
								// edge of a bit clears the counts, and every edge adds to
								// edgeCount.
								if (level != stateLow)
								{
									level = stateLow;
									if (edgeCount == 0)
									{
										highCount = 0;
										lowCount = 0;
									}
									edgeCount++;
									lowCount++;
								}
								else
								{
									lowCount++;
									level = stateLow;
								}
							}
						}
						else
						{
							if (level == stateLow)
							{
								highCount++;
								level = stateHigh;
								// A rising edge closes a bit: two falling edges over 14 to 17
								// samples in total make a 0, four make a 1. Counts reset only when
								// a bit is accepted, so a rejected 0 can still grow into a 1.
								if (edgeCount == 2)
								{
									int total = highCount + lowCount;
									if (total >= 14 && total < 18)
									{
										if (lowCount < 4 || lowCount > 14)
										{
											Log.d("My Tag", "1. LOW \ube44\ud2b8 \uc778\uc2dd \uc2e4\ud328!! Low : " + lowCount);
										}
										else
										{
											// Start and stop must both decode as 0, as encodeByte
											// also emits them. A 0 at idle starts the byte, and a
											// 0 at stateEnd completes it.
											if (bitIndex != stateIdle)
											{
												if (bitIndex == stateEnd)
												{
													bitIndex = stateIdle;
													byteReady = 1;
													endDetected = 1;
												}
												else
												{
													bitBuf[bitIndex - 1] = 0;
													bitIndex++;
												}
											}
											else
											{
												bitIndex = stateStart;
											}
											highCount = 0;
											edgeCount = 0;
											lowCount = 0;
										}
									}
								}
								else if (edgeCount == 4)
								{
									if (lowCount < 5 || lowCount > 20)
									{
										Log.d("My Tag", "LOW \ube44\ud2b8 \uc778\uc2dd \uc2e4\ud328!! Low : " + lowCount);
										Log.d("My Tag", "HIGH \ube44\ud2b8 \uc778\uc2dd \uc2e4\ud328!! HIGH : " + highCount);
									}
									else
									{
										// A 1 where the start or stop bit is expected abandons the
										// byte by returning to idle.
										if (bitIndex != stateIdle && bitIndex != stateEnd)
										{
											bitBuf[bitIndex - 1] = 1;
											bitIndex++;
										}
										else
										{
											bitIndex = stateIdle;
										}
										highCount = 0;
										edgeCount = 0;
										lowCount = 0;
									}
								}
							}
							else
							{
								highCount++;
							}
						}
					}
					else if (value <= triggerLevel)
					{
						// A start below triggerLevel keeps samples as they are; a start at or
						// above its negation sets invertSignal, so the rest of that byte is
						// negated.
						bitIndex = stateIdle;
						level = stateLow;
						invertSignal = false;
						byteReady = 0;
						endDetected = 0;
						sampleCount = 0;
						highCount = 0;
						edgeCount = 1;
						lowCount = 1;
						signalStarted = 1;
					}
					else if (value >= triggerLevel * -1)
					{
						bitIndex = stateIdle;
						level = stateLow;
						invertSignal = true;
						edgeCount = 1;
						lowCount = 1;
						signalStarted = 1;
						byteReady = 0;
						endDetected = 0;
						sampleCount = 0;
						highCount = 0;
					}
					else
					{
						// Between the two triggers nothing starts and the counts are cleared.
						invertSignal = false;
						sampleCount = 0;
						highCount = 0;
						lowCount = 0;
					}

					if (byteReady == 1)
					{
						char dataBufChar = 0;
						// bitBuf[0] is the first data bit received, so it becomes the most
						// significant bit, matching encodeByte's order.
						for (int j = 0; j < 8; j++)
							dataBufChar = (char) ((dataBufChar << 1) + bitBuf[j]);
						lastByte = dataBufChar;
						// '(' forces the frame parser back to state 1 before the byte is relayed,
						// so a new frame can begin even in the middle of a broken one.
						if (dataBufChar == '(')
							parseState = 1;
						uartHandler.sendEmptyMessage(lastByte);
						frameThread.forwardHandler.sendEmptyMessage(lastByte);
						byteReady = 0;
					}
				}

				// A block of two or fewer samples leaves no history, so the next block's filter
				// restarts from zero.
				if (read > 2)
				{
					prevInput[0] = buffer[tail];
					prevInput[1] = buffer[read - 1];
					prevOutput[0] = filtered[tail];
					prevOutput[1] = filtered[read - 1];
				}
				else
				{
					prevInput[0] = 0;
					prevInput[1] = 0;
					prevOutput[0] = 0;
					prevOutput[1] = 0;
				}
			}
		}
	}

	// Decodes bits by counting sign changes in fixed 18-sample bit windows
	private static void decodeUartHalf()
	{
		// Used for modelType 1. filtered is twice the block size because the start test reads two
		// samples past i; near the end of a block those slots hold values from an earlier block.
		short[] buffer = new short[recordBufferSize];
		short[] filtered = new short[recordBufferSize * 2];
		short[] prevInput = {0, 0};
		short[] prevOutput = {0, 0};
		filtered[0] = 0;
		filtered[1] = 0;
		int signalStarted = 0;
		int endDetected = 0;
		int sampleCount = 0;
		int bitSampleCount = 0;
		int transitionCount = 0;
		int byteReady = 0;
		int level = 1;
		int bitIndex = 1;

		while(recording)
		{
			int read = recorder.read(buffer, 0, recordBufferSize);

			if(AudioRecord.ERROR_INVALID_OPERATION != read)
			{
				if(prevOutput[0] == 0)
				{
					filtered[0] = 0;
					filtered[1] = 0;
				}
				else
				{
					filtered[0] = (short) ((int) (prevInput[0] * 1 + prevInput[1] * 2 + buffer[0] * 1 + prevOutput[0] * -0.1909748596
							+ prevOutput[1] * -0.3307230873) * 0.2);
					filtered[1] = (short) ((int) (prevInput[1] * 1 + buffer[0] * 2 + buffer[1] * 1 + prevOutput[1] * -0.1909748596
							+ filtered[0] * -0.3307230873) * 0.2);
				}
				int tail = read - 2;
				for (int n = 0; n < tail; n++)
				{
					filtered[n + 2] = (short) ((int) (buffer[n] * 1 + buffer[n + 1] * 2 + buffer[n + 2] * 1 + filtered[n] * -0.1909748596
							+ filtered[n + 1] * -0.3307230873) * 0.2);
				}

				for (int i = 0; i < read; i++)
				{
					short value = filtered[i];
					if (signalStarted == 1)
					{
						sampleCount++;
						bitSampleCount++;
						// Negative samples count as high here, and transitions are counted on
						// every sample of a window.
						int high = value < 0 ? 1 : 0;
						// After a finished byte, samples are skipped until 225 so its tail cannot
						// start another byte.
						if (endDetected == 1)
						{
							if (sampleCount >= 225)
							{
								endDetected = 0;
								sampleCount = 0;
								signalStarted = 0;
								bitSampleCount = 0;
							}
						}
						else if (sampleCount >= 195)
						{
							// A byte still unfinished at 195 samples is dropped at 225 without
							// being sent.
							if (sampleCount >= 225)
							{
								endDetected = 0;
								signalStarted = 0;
								sampleCount = 0;
							}
						}
						else if (bitSampleCount % 18 != 0)
						{
							if (high == 1)
							{
								if (level == stateLow)
									transitionCount++;
								level = stateHigh;
							}
							else
							{
								if (level == stateHigh)
									transitionCount++;
								level = stateLow;
							}
						}
						else
						{
							if (high == 1)
							{
								if (level == stateLow)
									transitionCount++;
								level = stateHigh;
							}
							else
							{
								if (level == stateHigh)
									transitionCount++;
								level = stateLow;
							}
							// Every 18th sample closes a window: more than 6 transitions make a 1,
							// fewer a 0. The first window after a start always becomes the start
							// bit, and the tenth, at sample 180, completes the byte.
							if (bitIndex != stateEnd)
							{
								if (transitionCount > 6)
								{
									if (bitIndex != stateIdle)
									{
										if (bitIndex != stateEnd)
										{
											bitBuf[bitIndex - 1] = 1;
											bitIndex++;
											Log.d("My Tag", "data:HIGH");
										}
										else
										{
											Log.d("My Tag", "2.END \ube44\ud2b8 \uc778\uc2dd \uc2e4\ud328!! :  " + transitionCount);
											bitIndex = stateIdle;
										}
									}
									else
									{
										bitIndex = stateStart;
									}
								}
								else if (bitIndex == stateIdle)
								{
									Log.d("My Tag", "START!!");
									bitIndex = stateStart;
								}
								else
								{
									bitBuf[bitIndex - 1] = 0;
									bitIndex++;
									Log.d("My Tag", "data: LOW ");
								}
							}
							else
							{
								bitIndex = stateIdle;
								Log.d("My Tag", "END!!");
								endDetected = 1;
								byteReady = 1;
							}
							invertSignal = true;
							bitSampleCount = 0;
							transitionCount = 0;
						}
					}
					else if (value > triggerLevel)
					{
						transitionCount = 0;
						signalStarted = 0;
						sampleCount = 0;
					}
					else if (filtered[i + 1] < 0 && filtered[i + 2] < 0)
					{
						// Reached for a sample at or below triggerLevel whose next two samples are
						// negative; samples above triggerLevel keep the detector idle.
						bitIndex = stateIdle;
						level = stateHigh;
						invertSignal = true;
						signalStarted = 1;
						byteReady = 0;
						endDetected = 0;
						sampleCount = 0;
						bitSampleCount = 0;
						transitionCount = 0;
					}

					if (byteReady == 1)
					{
						char dataBufChar = 0;
						for (int j = 0; j < 8; j++)
							dataBufChar = (char) ((dataBufChar << 1) + bitBuf[j]);
						lastByte = dataBufChar;
						if (dataBufChar == '(')
							parseState = 1;
						uartHandler.sendEmptyMessage(lastByte);
						frameThread.forwardHandler.sendEmptyMessage(lastByte);
						byteReady = 0;
					}
				}

				prevInput[0] = buffer[tail];
				prevInput[1] = buffer[read - 1];
				prevOutput[0] = filtered[tail];
				prevOutput[1] = filtered[read - 1];
			}
		}
	}

	// Like decodeUartSmoothedB, but waits for a positive pre-signal and counts at a level of 150
	private static void decodeUartSmoothed()
	{
		// Used for modelType 3, where configureForModel sets triggerLevel to 500.
		short[] buffer = new short[recordBufferSize];
		short[] filtered = new short[recordBufferSize * 2];
		short[] prevInput = {0, 0};
		short[] prevOutput = {0, 0};
		filtered[0] = 0;
		filtered[1] = 0;
		int signalStarted = 0;
		int endDetected = 0;
		int sampleCount = 0;
		int bitSampleCount = 0;
		int periodToggle = 0;
		int transitionCount = 0;
		int byteReady = 0;
		int level = 1;
		int bitIndex = 1;

		while(recording)
		{
			int read = recorder.read(buffer, 0, recordBufferSize);
			if(AudioRecord.ERROR_INVALID_OPERATION != read)
			{
				if(prevOutput[0] == 0)
				{
					filtered[0] = 0;
					filtered[1] = 0;
				}
				else
				{
					filtered[0] = (short) ((int) (prevInput[0] * 1 + prevInput[1] * 2 + buffer[0] * 1 + prevOutput[0] * -0.1909748596
							+ prevOutput[1] * -0.3307230873) * 0.2);
					filtered[1] = (short) ((int) (prevInput[1] * 1 + buffer[0] * 2 + buffer[1] * 1 + prevOutput[1] * -0.1909748596
							+ filtered[0] * -0.3307230873) * 0.2);
				}
				int tail = read - 2;
				for (int n = 0; n < tail; n++)
				{
					filtered[n + 2] = (short) ((int) (buffer[n] * 1 + buffer[n + 1] * 2 + buffer[n + 2] * 1 + filtered[n] * -0.1909748596
							+ filtered[n + 1] * -0.3307230873) * 0.2);
				}

				for (int i = 0; i < read; i++)
				{
					short value = filtered[i];
					if (signalStarted == 1)
					{
						// smooths single-sample spikes
						int mid = 2 + i;
						int prev = 1 + i;
						// Only samples two or more ahead of i change, so smoothing acts on values
						// the loop has not yet read. With 100, 40, 90, 30 at i+1 to i+4, 40 lies
						// below both neighbours and above 30, so it becomes (100+90)/2 = 95.
						if (filtered[mid] < filtered[prev])
						{
							int next = 3 + i;
							if (filtered[mid] < filtered[next])
							{
								int after = 4 + i;
								if (filtered[mid] > filtered[after])
									filtered[mid] = (short) ((filtered[prev] + filtered[next]) / 2);
								else if (filtered[next] > filtered[after] && filtered[after] > filtered[5 + i])
									filtered[mid] = (short) ((filtered[prev] + filtered[next]) / 2);
							}
						}
						else
						{
							int next = 3 + i;
							if (filtered[next] < filtered[mid])
							{
								int after = 4 + i;
								if (filtered[mid] < filtered[after])
									filtered[mid] = (short) ((filtered[prev] + filtered[next]) / 2);
								else if (filtered[next] < filtered[after] && filtered[after] < filtered[5 + i])
									filtered[mid] = (short) ((filtered[prev] + filtered[next]) / 2);
							}
						}
						sampleCount++;
						bitSampleCount++;
						// High means above 150 here rather than above 0.
						int high = value > 150 ? 1 : 0;
						if (endDetected == 1)
						{
							if (sampleCount >= 225)
							{
								endDetected = 0;
								sampleCount = 0;
								bitSampleCount = 0;
								signalStarted = 0;
							}
						}
						else if (sampleCount >= 195)
						{
							if (sampleCount >= 225)
							{
								endDetected = 0;
								sampleCount = 0;
								signalStarted = 0;
							}
						}
						else
						{
							// bit windows alternate between 19 and 18 samples
							int period = periodToggle == 0 ? 19 : 18;
							if (high == 1)
							{
								if (level == stateLow)
									transitionCount++;
								level = stateHigh;
							}
							else
							{
								if (level == stateHigh)
									transitionCount++;
								level = stateLow;
							}
							// With the count starting at 6, windows of 19, 18, 19, ... close at
							// samples 19, 37 and so on, and the tenth, which completes the byte,
							// closes at 185, under the 195 cutoff.
							if (bitSampleCount % period == 0)
							{
								if (bitIndex != stateEnd)
								{
									if (transitionCount > 6)
									{
										if (bitIndex == stateIdle)
										{
											bitIndex = stateStart;
										}
										else if (bitIndex == stateEnd)
										{
											Log.d("My Tag", "2.END \ube44\ud2b8 \uc778\uc2dd \uc2e4\ud328!! :  " + transitionCount);
											bitIndex = stateIdle;
										}
										else
										{
											bitBuf[bitIndex - 1] = 1;
											bitIndex++;
											Log.d("My Tag", "data:HIGH : " + transitionCount);
										}
									}
									else if (bitIndex == stateIdle)
									{
										Log.d("My Tag", "START!!");
										bitIndex = stateStart;
									}
									else
									{
										bitBuf[bitIndex - 1] = 0;
										bitIndex++;
										Log.d("My Tag", "data: LOW : " + transitionCount);
									}
								}
								else
								{
									bitIndex = stateIdle;
									Log.d("My Tag", "END!!");
									endDetected = 1;
									byteReady = 1;
								}
								invertSignal = true;
								periodToggle = periodToggle == 0 ? 1 : 0;
								bitSampleCount = 0;
								transitionCount = 0;
							}
						}
					}
					else if (value >= triggerLevel)
					{
						// A sample at or above triggerLevel followed by two positive ones arms
						// signalSeen; once armed, the first negative pair starts a byte with six
						// samples of the first window already counted, while unarmed samples below
						// triggerLevel reset the counts.
						if (filtered[i + 1] > 0 && filtered[i + 2] > 0)
							signalSeen = true;
					}
					else if (!signalSeen)
					{
						sampleCount = 0;
						transitionCount = 0;
						signalStarted = 0;
					}
					else if (value < 0 && filtered[i + 1] < 0)
					{
						bitIndex = stateIdle;
						level = stateLow;
						invertSignal = true;
						signalSeen = false;
						Log.d("My Tag", "\ub370\uc774\ud130 \uccb4\ud06c \uc2dc\uc791~~!!");
						transitionCount = 1;
						signalStarted = 1;
						byteReady = 0;
						endDetected = 0;
						sampleCount = 6;
						bitSampleCount = 6;
						periodToggle = 0;
					}

					if (byteReady == 1)
					{
						char dataBufChar = 0;
						for (int j = 0; j < 8; j++)
							dataBufChar = (char) ((dataBufChar << 1) + bitBuf[j]);
						lastByte = dataBufChar;
						Log.d("My Tag", "inputData  " + Integer.toHexString(dataBufChar));
						if (dataBufChar == '(')
							parseState = 1;
						// This decoder relays bytes only to frameThread, not to uartHandler.
						frameThread.forwardHandler.sendEmptyMessage(lastByte);
						byteReady = 0;
					}
				}

				prevInput[0] = buffer[tail];
				prevInput[1] = buffer[read - 1];
				prevOutput[0] = filtered[tail];
				prevOutput[1] = filtered[read - 1];
			}
			else
				Log.d("My Tag", "read  : " + read );
		}
	}

	// Counts sign changes per 19/18-sample bit window; starts on a strong positive or negative edge
	private static void decodeUartSmoothedB()
	{
		// Used for modelType 2 and any other modelType without its own decoder.
		short[] buffer = new short[recordBufferSize];
		short[] filtered = new short[recordBufferSize * 2];
		short[] prevInput = {0, 0};
		short[] prevOutput = {0, 0};
		filtered[0] = 0;
		filtered[1] = 0;
		int signalStarted = 0;
		int endDetected = 0;
		int sampleCount = 0;
		int bitSampleCount = 0;
		int periodToggle = 0;
		int transitionCount = 0;
		int byteReady = 0;
		int level = 1;
		int bitIndex = 1;

		while(recording)
		{
			int read = recorder.read(buffer, 0, recordBufferSize);
			if(AudioRecord.ERROR_INVALID_OPERATION != read)
			{
				if(prevOutput[0] == 0)
				{
					filtered[0] = 0;
					filtered[1] = 0;
				}
				else
				{
					filtered[0] = (short) ((int) (prevInput[0] * 1 + prevInput[1] * 2 + buffer[0] * 1 + prevOutput[0] * -0.1909748596
							+ prevOutput[1] * -0.3307230873) * 0.2);
					filtered[1] = (short) ((int) (prevInput[1] * 1 + buffer[0] * 2 + buffer[1] * 1 + prevOutput[1] * -0.1909748596
							+ filtered[0] * -0.3307230873) * 0.2);
				}
				int tail = read - 2;
				for (int n = 0; n < tail; n++)
				{
					filtered[n + 2] = (short) ((int) (buffer[n] * 1 + buffer[n + 1] * 2 + buffer[n + 2] * 1 + filtered[n] * -0.1909748596
							+ filtered[n + 1] * -0.3307230873) * 0.2);
				}

				for (int i = 0; i < read; i++)
				{
					short value = filtered[i];
					if (signalStarted == 1)
					{
						// smooths single-sample spikes
						int mid = 2 + i;
						int prev = 1 + i;
						if (filtered[mid] < filtered[prev])
						{
							int next = 3 + i;
							if (filtered[mid] < filtered[next])
							{
								int after = 4 + i;
								if (filtered[mid] > filtered[after])
									filtered[mid] = (short) ((filtered[prev] + filtered[next]) / 2);
								else if (filtered[next] > filtered[after] && filtered[after] > filtered[5 + i])
									filtered[mid] = (short) ((filtered[prev] + filtered[next]) / 2);
							}
						}
						else
						{
							int next = 3 + i;
							if (filtered[next] < filtered[mid])
							{
								int after = 4 + i;
								if (filtered[mid] < filtered[after])
									filtered[mid] = (short) ((filtered[prev] + filtered[next]) / 2);
								else if (filtered[next] < filtered[after] && filtered[after] < filtered[5 + i])
									filtered[mid] = (short) ((filtered[prev] + filtered[next]) / 2);
							}
						}
						sampleCount++;
						bitSampleCount++;
						// High means above 0, and a 1 needs more than 5 transitions in the window.
						int high = value > 0 ? 1 : 0;
						if (endDetected == 1)
						{
							if (sampleCount >= 225)
							{
								endDetected = 0;
								sampleCount = 0;
								bitSampleCount = 0;
								signalStarted = 0;
							}
						}
						else if (sampleCount >= 195)
						{
							if (sampleCount >= 225)
							{
								endDetected = 0;
								sampleCount = 0;
								signalStarted = 0;
							}
						}
						else
						{
							int period = periodToggle == 0 ? 19 : 18;
							if (high == 1)
							{
								if (level == stateLow)
									transitionCount++;
								level = stateHigh;
							}
							else
							{
								if (level == stateHigh)
									transitionCount++;
								level = stateLow;
							}
							if (bitSampleCount % period == 0)
							{
								if (bitIndex != stateEnd)
								{
									if (transitionCount > 5)
									{
										if (bitIndex == stateIdle)
										{
											bitIndex = stateStart;
										}
										else if (bitIndex == stateEnd)
										{
											Log.d("My Tag", "2.END \ube44\ud2b8 \uc778\uc2dd \uc2e4\ud328!! :  " + transitionCount);
											bitIndex = stateIdle;
										}
										else
										{
											bitBuf[bitIndex - 1] = 1;
											bitIndex++;
											Log.d("My Tag", "data:HIGH");
										}
									}
									else if (bitIndex == stateIdle)
									{
										Log.d("My Tag", "START!!");
										bitIndex = stateStart;
									}
									else
									{
										bitBuf[bitIndex - 1] = 0;
										bitIndex++;
										Log.d("My Tag", "data: LOW ");
									}
								}
								else
								{
									bitIndex = stateIdle;
									Log.d("My Tag", "END!!");
									endDetected = 1;
									byteReady = 1;
								}
								invertSignal = true;
								periodToggle = periodToggle == 0 ? 1 : 0;
								bitSampleCount = 0;
								transitionCount = 0;
							}
						}
					}
					else if (value >= triggerLevel)
					{
						// A positive start at or above triggerLevel begins with 2 samples of the
						// first window counted and level high; a negative start at or below
						// -triggerLevel begins with 5 counted, one transition and level low;
						// anything else keeps the detector idle.
						if (filtered[i + 1] > 0 && filtered[i + 2] > 0)
						{
							bitIndex = stateIdle;
							level = stateHigh;
							invertSignal = true;
							sampleCount = 2;
							bitSampleCount = 2;
							byteReady = 0;
							endDetected = 0;
							periodToggle = 0;
							transitionCount = 0;
							signalStarted = 1;
						}
						else
						{
							sampleCount = 0;
							transitionCount = 0;
							signalStarted = 0;
						}
					}
					else if (value <= triggerLevel * -1 && filtered[i + 1] < 0 && filtered[i + 2] < 0)
					{
						bitIndex = stateIdle;
						level = stateLow;
						invertSignal = true;
						transitionCount = 1;
						signalStarted = 1;
						sampleCount = 5;
						bitSampleCount = 5;
						byteReady = 0;
						endDetected = 0;
						periodToggle = 0;
					}
					else
					{
						sampleCount = 0;
						transitionCount = 0;
						signalStarted = 0;
					}

					if (byteReady == 1)
					{
						char dataBufChar = 0;
						for (int j = 0; j < 8; j++)
							dataBufChar = (char) ((dataBufChar << 1) + bitBuf[j]);
						lastByte = dataBufChar;
						if (dataBufChar == '(')
							parseState = 1;
						frameThread.forwardHandler.sendEmptyMessage(lastByte);
						byteReady = 0;
					}
				}

				prevInput[0] = buffer[tail];
				prevInput[1] = buffer[read - 1];
				prevOutput[0] = filtered[tail];
				prevOutput[1] = filtered[read - 1];
			}
		}
	}

	// Like decodeUartSmoothed with a 4th-order filter and without spike smoothing
	private static void decodeUartCustom()
	{
		// Used for modelType 4. Four samples of input and output history feed the 1-4-6-4-1
		// filter; only the first four entries of each 5-long history array are used.
		short[] buffer = new short[recordBufferSize];
		short[] filtered = new short[recordBufferSize * 2];
		short[] prevInput = new short[5];
		short[] prevOutput = new short[5];
		prevInput[0] = 0;
		prevInput[1] = 0;
		prevInput[2] = 0;
		prevInput[3] = 0;
		prevOutput[0] = 0;
		prevOutput[1] = 0;
		prevOutput[2] = 0;
		prevOutput[3] = 0;
		filtered[0] = 0;
		filtered[1] = 0;
		filtered[2] = 0;
		filtered[3] = 0;
		int signalStarted = 0;
		int endDetected = 0;
		int sampleCount = 0;
		int bitSampleCount = 0;
		int periodToggle = 0;
		int transitionCount = 0;
		int byteReady = 0;
		int level = 1;
		int bitIndex = 1;

		while(recording)
		{
			int read = recorder.read(buffer, 0, recordBufferSize);

			if(AudioRecord.ERROR_INVALID_OPERATION != read)
			{
				if(prevOutput[0] == 0)
				{
					filtered[0] = 0;
					filtered[1] = 0;
					filtered[2] = 0;
					filtered[3] = 0;
				}
				else
				{
					filtered[0] = (short) ((int) (prevInput[0] * 1 + prevInput[1] * 4 + prevInput[2] * 6 + prevInput[3] * 4 + buffer[0] * 1
							+ prevOutput[0] * -0.0202414073 + prevOutput[1] * 0.078016764 + prevOutput[2] * -0.5277442247
							+ prevOutput[3] * 0.363164167) * 0.2);
					filtered[1] = (short) ((int) (prevInput[1] * 1 + prevInput[2] * 4 + prevInput[3] * 6 + buffer[0] * 4 + buffer[1] * 1
							+ prevOutput[1] * -0.0202414073 + prevOutput[2] * 0.078016764 + prevOutput[3] * -0.5277442247
							+ filtered[0] * 0.363164167) * 0.2);
					filtered[2] = (short) ((int) (prevInput[2] * 1 + prevInput[3] * 4 + buffer[0] * 6 + buffer[1] * 4 + buffer[2] * 1
							+ prevOutput[2] * -0.0202414073 + prevOutput[3] * 0.078016764 + filtered[0] * -0.5277442247
							+ filtered[1] * 0.363164167) * 0.2);
					filtered[3] = (short) ((int) (prevInput[3] * 1 + buffer[0] * 4 + buffer[1] * 6 + buffer[2] * 4 + buffer[3] * 1
							+ prevOutput[3] * -0.0202414073 + filtered[0] * 0.078016764 + filtered[1] * -0.5277442247
							+ filtered[2] * 0.363164167) * 0.2);
				}
				// Output n+4 draws on inputs n to n+4 and the four outputs before it; the first
				// four outputs come from the saved history above.
				int tail = read - 4;
				for (int n = 0; n < tail; n++)
				{
					filtered[n + 4] = (short) ((int) (buffer[n] * 1 + buffer[n + 1] * 4 + buffer[n + 2] * 6 + buffer[n + 3] * 4 + buffer[n + 4] * 1
							+ filtered[n] * -0.0202414073 + filtered[n + 1] * 0.078016764 + filtered[n + 2] * -0.5277442247
							+ filtered[n + 3] * 0.363164167) * 0.2);
				}

				for (int i = 0; i < read; i++)
				{
					short value = filtered[i];
					if (signalStarted == 1)
					{
						sampleCount++;
						bitSampleCount++;
						int high = value > 0 ? 1 : 0;
						if (endDetected == 1)
						{
							if (sampleCount >= 225)
							{
								signalStarted = 0;
								endDetected = 0;
								sampleCount = 0;
								bitSampleCount = 0;
							}
						}
						else if (sampleCount >= 195)
						{
							if (sampleCount >= 225)
							{
								signalStarted = 0;
								endDetected = 0;
								sampleCount = 0;
							}
						}
						else
						{
							int period = periodToggle == 0 ? 19 : 18;
							if (high == 1)
							{
								if (level == stateLow)
									transitionCount++;
								level = stateHigh;
							}
							else
							{
								if (level == stateHigh)
									transitionCount++;
								level = stateLow;
							}
							if (bitSampleCount % period == 0)
							{
								if (bitIndex != stateEnd)
								{
									if (transitionCount > 6)
									{
										if (bitIndex == stateIdle)
										{
											bitIndex = stateStart;
										}
										else if (bitIndex == stateEnd)
										{
											Log.d("My Tag", "2.END \ube44\ud2b8 \uc778\uc2dd \uc2e4\ud328!! :  " + transitionCount);
											bitIndex = stateIdle;
										}
										else
										{
											bitBuf[bitIndex - 1] = 1;
											bitIndex++;
											Log.d("My Tag", "data:HIGH : " + transitionCount);
										}
									}
									else if (bitIndex == stateIdle)
									{
										Log.d("My Tag", "START!!");
										bitIndex = stateStart;
									}
									else
									{
										bitBuf[bitIndex - 1] = 0;
										bitIndex++;
										Log.d("My Tag", "data: LOW : " + transitionCount);
									}
								}
								else
								{
									bitIndex = stateIdle;
									Log.d("My Tag", "END!!");
									endDetected = 1;
									byteReady = 1;
								}
								invertSignal = true;
								periodToggle = periodToggle == 0 ? 1 : 0;
								bitSampleCount = 0;
								transitionCount = 0;
							}
						}
					}
					else if (value >= triggerLevel)
					{
						// A byte starts either after arming, as in decodeUartSmoothed, or, when
						// not armed, at once on a sample below both triggerLevel and -triggerLevel
						// followed by two negative samples. Unarmed samples between -triggerLevel
						// and triggerLevel reset the counts.
						if (filtered[i + 1] > 0 && filtered[i + 2] > 0)
							signalSeen = true;
					}
					else if (signalSeen)
					{
						if (value < 0 && filtered[i + 1] < 0)
						{
							bitIndex = stateIdle;
							level = stateLow;
							invertSignal = true;
							signalSeen = false;
							Log.d("My Tag", "\ub370\uc774\ud130 \uccb4\ud06c \uc2dc\uc791~~!!");
							byteReady = 0;
							signalStarted = 1;
							endDetected = 0;
							sampleCount = 6;
							bitSampleCount = 6;
							periodToggle = 0;
							transitionCount = 1;
						}
					}
					else if (value >= -triggerLevel)
					{
						signalStarted = 0;
						sampleCount = 0;
						transitionCount = 0;
					}
					else if (filtered[i + 1] < 0 && filtered[i + 2] < 0)
					{
						bitIndex = stateIdle;
						level = stateLow;
						invertSignal = true;
						signalSeen = false;
						Log.d("My Tag", "\ub370\uc774\ud130 \uccb4\ud06c \uc2dc\uc791~~!!");
						signalStarted = 1;
						transitionCount = 1;
						byteReady = 0;
						endDetected = 0;
						sampleCount = 6;
						bitSampleCount = 6;
						periodToggle = 0;
					}

					if (byteReady == 1)
					{
						char dataBufChar = 0;
						for (int j = 0; j < 8; j++)
							dataBufChar = (char) ((dataBufChar << 1) + bitBuf[j]);
						lastByte = dataBufChar;
						Log.d("My Tag", "inputData  " + Integer.toHexString(dataBufChar));
						if (dataBufChar == '(')
							parseState = 1;
						frameThread.forwardHandler.sendEmptyMessage(lastByte);
						byteReady = 0;
					}
				}

				// The next block's history is the last four raw and filtered samples of this one.
				prevInput[0] = buffer[tail];
				prevInput[1] = buffer[read - 3];
				prevInput[2] = buffer[read - 2];
				prevInput[3] = buffer[read - 1];
				prevOutput[0] = filtered[tail];
				prevOutput[1] = filtered[read - 3];
				prevOutput[2] = filtered[read - 2];
				prevOutput[3] = filtered[read - 1];
			}
		}
	}

	// Decodes bits from the spacing of the peaks of rectified, averaged pulses
    public static void decodeUartWaveform()
    {
		// Used for modelType 5. Works on raw samples without the IIR filter: finds pulses, reduces
		// each to a peak height and a centre in absolute samples, and decodes bits from the gaps
		// between successive peaks.
		short[] buffer = new short[recordBufferSize];
		short[] smoothed = new short[recordBufferSize];
		// Rings of 10000 peaks, written at peakCount and read at readIndex, both modulo 10000.
		int[] peakPositions = new int[10000];
		int decodeState = stateReset;
		int[] peakValues = new int[10000];
		int inPulse = 0;
		int sampleOffset = 0;
		int started = 0;
		int wrapped = 0;
		int pulseStart = 0;
		int wrapLength = 0;
		int peakCount = 0;
		short lastPeak = 0;
		int pending = 0;
		int afterLow = 0;
		int endAttempts = 0;
		int readIndex = 0;
		short highReady = 0;
		int firstWaveChecked = 0;
		int afterEnd = 0;
		int lastBitPosition = 0;
		// Scales the acceptance bar for new peaks: set to 0.9 after a 1, multiplied by 0.9 on a
		// second short gap, and back to 1 only after an end found by the weak-middle test.
		float thresholdScale = 1.0f;

		while(recording)
		{
			int read = recorder.read(buffer, 0, recordBufferSize);
			if(AudioRecord.ERROR_INVALID_OPERATION != read)
			{
				// Averages start at i = 4, so the last four samples of each block are never
				// averaged, and no average spans two blocks.
				for (int i = 4; i < read; i++)
				{
					if (i > 3)
					{
						// rectified 5-sample average
						int pos = i - 4;
						int sum = buffer[pos];
						for (int k = i - 3; k < i + 1; k++)
							sum += buffer[k];
						if (sum > 0)
							smoothed[pos] = (short) (sum / 5);
						else
							smoothed[pos] = 0;

						// A pulse opens when the average passes 1000 and closes at the first
						// average of 0.
						if (smoothed[pos] > 1000 && inPulse == 0)
						{
							pulseStart = pos;
							inPulse = 1;
						}
						if (smoothed[pos] == 0 && inPulse != 0)
						{
							if (started == 0)
							{
								Log.d("TH_IN", "START");
								started = 1;
							}
							short peak;
							// A pulse that spanned blocks began at pulseStart in the previous
							// block, so the scan reads smoothed from there to wrapLength and then
							// from 0 to pos. The centre subtracts wrapLength because sampleOffset
							// has already advanced: offset 5000, length 1000, start 990 and end 10
							// give (990+10-1000)/2 + 6000 = 6000, midway between 5990 and 6010.
							if (wrapped != 0)
							{
								peak = smoothed[pulseStart];
								for (int k = pulseStart + 1; k < wrapLength; k++)
								{
									if (smoothed[k] > peak)
										peak = smoothed[k];
								}
								for (int k = 0; k < pos; k++)
								{
									if (smoothed[k] > peak)
										peak = smoothed[k];
								}
								peakPositions[peakCount % 10000] = (pulseStart + pos - wrapLength) / 2 + sampleOffset;
								wrapped = 0;
							}
							else
							{
								peak = smoothed[pulseStart];
								for (int k = pulseStart + 1; k < pos; k++)
								{
									if (smoothed[k] > peak)
										peak = smoothed[k];
								}
								peakPositions[peakCount % 10000] = (pulseStart + pos) / 2 + sampleOffset;
							}
							// A pulse counts only if its peak tops 8000 and 0.36 × thresholdScale
							// of the last accepted peak; after a 20000 peak the ratio bar is 7200,
							// so 8000 decides. A rejected pulse's centre stays in its slot until
							// the next pulse overwrites it.
							if (peak > lastPeak * 0.36 * thresholdScale && peak > 8000)
							{
								// pending counts accepted peaks not yet consumed, and readIndex is
								// the next one to consume. peakPositions and peakValues are used as
								// 10000-slot rings.
								peakValues[peakCount % 10000] = peak;
								pending++;
								peakCount++;
								lastPeak = peak;
							}
							else
							{
								Log.d("TH_IN", "WAVE is discarded because max is smaller than 0.35 max = " + peak);
								Log.d("TH_IN", "th_in = " + peakPositions[peakCount % 10000] + "MAX[] = " + peak + "M_TH =" + thresholdScale);
							}
							inPulse = 0;
						}
					}

					// Just after a byte, peaks within 100 samples of the last bit are dropped; the
					// first farther one clears afterEnd and is kept for decoding.
					if (afterEnd != 0)
					{
						if (pending > 0)
						{
							int slot = readIndex % 10000;
							if (peakPositions[slot] - lastBitPosition >= 100)
							{
								afterEnd = 0;
							}
							else
							{
								Log.d("TH_IN", "WAVE after END BIT is discarded " + (peakPositions[slot] - lastBitPosition));
								pending--;
								readIndex++;
							}
						}
					}
					else if (firstWaveChecked == 0 && pending > 0)
					{
						// Before the first byte and after each byte, peaks are consumed unread
						// until one above 10000 has been dropped as well; decoding starts with the
						// peak after it.
						if (peakValues[readIndex % 10000] > 10000)
						{
							Log.d("TH_IN", "FIRST_WAVE is discarded");
							firstWaveChecked = 1;
						}
						pending--;
						readIndex++;
					}

					// Checked once after a start, a 0 or an end: a peak within 10 samples of
					// lastBitPosition is dropped.
					if (afterLow != 0 && pending > 0)
					{
						if (peakPositions[readIndex % 10000] - lastBitPosition < 10)
						{
							readIndex++;
							pending--;
							Log.d("TH_IN", "WAVE is discarded after LOW");
						}
						afterLow = 0;
					}

					if (pending > 1)
					{
						int writeSlot = peakCount % 10000;
						int readSlot = readIndex % 10000;
						// Two unconsumed peaks are needed to measure the gap between them. The
						// distance is taken around the ring, as writeSlot wraps to 0 first.
						if ((writeSlot - readSlot + 10000) % 10000 > 1)
						{
							// Start bit: a gap of 15 to 24 samples between two peaks. A hit
							// consumes both peaks and a miss only the first, so the search slides
							// one peak at a time; decodeState then counts bits 0..7 as the bitBuf
							// index.
							if (decodeState == stateReset)
							{
								int nextIndex = readIndex + 1;
								int nextSlot = nextIndex % 10000;
								if (peakPositions[nextSlot] - peakPositions[readSlot] > 14 && peakPositions[nextSlot] - peakPositions[readSlot] < 25)
								{
									Log.d("TH_IN", "START_BIT detected");
									decodeState = stateIdle;
									pending--;
									lastBitPosition = peakPositions[(nextIndex - 1) % 10000];
									readIndex = nextIndex;
									afterLow = 1;
									highReady = 0;
								}
								pending--;
								readIndex++;
							}
							else if (decodeState < stateEnd - 1)
							{
								int nextIndex = readIndex + 1;
								int nextSlot = nextIndex % 10000;
								// A long gap of 15 to 24 is a 0 and consumes two peaks. Gaps of 6
								// to 13 add to highReady, one peak each, and the third counted
								// since the last bit gives a 1. Gaps of 14, of 5 or less, or of 25
								// and more just consume one peak.
								if (peakPositions[nextSlot] - peakPositions[readSlot] <= 14 || peakPositions[nextSlot] - peakPositions[readSlot] >= 25)
								{
									if (peakPositions[nextSlot] - peakPositions[readSlot] > 5 && peakPositions[nextSlot] - peakPositions[readSlot] < 14)
									{
										Log.d("TH_IN", "ready_high = " + highReady);
										if (highReady == 2)
										{
											Log.d("TH_IN", "HIGH_DATA_BIT detected");
											bitBuf[decodeState] = 1;
											decodeState++;
											pending--;
											Log.d("TH_IN", "receivcedUartBiStatus = " + decodeState);
											thresholdScale = 0.9f;
											readIndex = nextIndex;
											highReady = 0;
										}
										else if (highReady == 1)
										{
											// On the second short gap, three peaks close together
											// (next within 21 of prev, middle more than 12 after
											// prev) are read as a 0 when the middle is under half
											// of both neighbours, for example 12000, 5000, 11000.
											// If the spacing fails, highReady becomes 2 and the
											// bar drops 10 %; if only the heights fail, nothing
											// changes.
											int prevIndex = readIndex - 1;
											int prevSlot = prevIndex % 10000;
											if (peakPositions[nextSlot] - peakPositions[prevSlot] < 22 && peakPositions[readSlot] - peakPositions[prevSlot] > 12)
											{
												if (2 * peakValues[readSlot] < peakValues[prevSlot] && 2 * peakValues[readSlot] < peakValues[nextSlot])
												{
													pending--;
													Log.d("TH_IN", "LOW_DATA_BIT detected");
													bitBuf[decodeState] = 0;
													decodeState++;
													Log.d("TH_IN", "receivcedUartBiStatus = " + decodeState);
													readIndex = nextIndex;
													highReady = 0;
												}
											}
											else
											{
												highReady++;
												thresholdScale = (float) (thresholdScale * 0.9);
											}
										}
										else
										{
											highReady++;
										}
									}
								}
								else
								{
									Log.d("TH_IN", "LOW_DATA_BIT detected");
									bitBuf[decodeState] = 0;
									decodeState++;
									pending--;
									lastBitPosition = peakPositions[(nextIndex - 1) % 10000];
									Log.d("TH_IN", "receivcedUartBiStatus = " + decodeState);
									readIndex = nextIndex;
									afterLow = 1;
									highReady = 0;
								}
								pending--;
								readIndex++;
							}
							else if (decodeState == stateEnd - 1)
							{
								// After eight bits, a 15-to-24 gap ends the byte, and each miss
								// consumes one peak and adds to endAttempts. From the third
								// attempt on, the weak-middle test is also tried, with 11 in place
								// of 12; the decrement and the trailing increment cancel, so it is
								// tried on every later attempt.
								Log.d("TH_IN", "end_detect = " + endAttempts);
								int nextIndex = readIndex + 1;
								int nextSlot = nextIndex % 10000;
								if (peakPositions[nextSlot] - peakPositions[readSlot] > 14 && peakPositions[nextSlot] - peakPositions[readSlot] < 25)
								{
									Log.d("TH_IN", "END_BIT detected");
									// The byte is assembled with bitBuf[0] as the top bit, relayed
									// like in the other decoders, and the afterEnd and
									// firstWaveChecked gates are set up for the next byte.
									char dataBufChar = 0;
									for (int j = 0; j < 8; j++)
										dataBufChar = (char) ((dataBufChar << 1) + bitBuf[j]);
									lastByte = dataBufChar;
									Log.d("TH_IN_UART", "uartByte(ed)  : 0x" + String.format("%2x", Short.valueOf((short) dataBufChar)));
									decodeState = stateReset;
									if (dataBufChar == '(')
										parseState = 1;
									uartHandler.sendEmptyMessage(lastByte);
									frameThread.forwardHandler.sendEmptyMessage(lastByte);
									pending--;
									lastBitPosition = peakPositions[(nextIndex - 1) % 10000];
									readIndex = nextIndex;
									afterLow = 1;
									afterEnd = 1;
									highReady = 0;
									endAttempts = 0;
									started = 1;
									firstWaveChecked = 0;
								}
								else if (endAttempts == 2)
								{
									endAttempts--;
									int prevIndex = readIndex - 1;
									int prevSlot = prevIndex % 10000;
									if (peakPositions[nextSlot] - peakPositions[prevSlot] < 22 && peakPositions[readSlot] - peakPositions[prevSlot] > 11
											&& peakValues[readSlot] * 2 < peakValues[prevSlot] && 2 * peakValues[readSlot] < peakValues[nextSlot])
									{
										Log.d("TH_IN", "END_BIT detected");
										char dataBufChar = 0;
										for (int j = 0; j < 8; j++)
											dataBufChar = (char) ((dataBufChar << 1) + bitBuf[j]);
										lastByte = dataBufChar;
										Log.d("TH_IN_UART", "uartByte  : 0x" + String.format("%2x", Short.valueOf((short) dataBufChar)));
										decodeState = stateReset;
										if (dataBufChar == '(')
											parseState = 1;
										uartHandler.sendEmptyMessage(lastByte);
										frameThread.forwardHandler.sendEmptyMessage(lastByte);
										pending--;
										lastBitPosition = peakPositions[(nextIndex - 1) % 10000];
										readIndex = nextIndex;
										highReady = 0;
										endAttempts = 0;
										firstWaveChecked = 0;
										thresholdScale = 1.0f;
										afterLow = 1;
										afterEnd = 1;
										started = 1;
									}
								}
								pending--;
								endAttempts++;
								readIndex++;
							}
						}
					}
				}
				// sampleOffset counts every sample read so far, which keeps peak positions
				// comparable across blocks; a pulse still open at the end of the block marks it as
				// wrapped and stores its length.
				sampleOffset += read;
				if (inPulse != 0)
				{
					Log.d("TH_IN", "WRAP");
					wrapped = 1;
					wrapLength = read;
				}
			}
		}
    }
}
