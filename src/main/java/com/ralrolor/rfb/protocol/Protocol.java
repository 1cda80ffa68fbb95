/*
 * Runs one RFB client session. handshake() agrees on a version and security type and reads
 * ServerInit. startNormalHandling() then requests a pixel format and encodings and loops over
 * server messages, handing each FramebufferUpdate rectangle to the decoder for its encoding.
 * Settings changes arrive through settingsChanged, possibly on another thread; they only queue
 * messages or leave a new format in pendingPixelFormat for the receive loop to apply. After the
 * handshake only the receive loop reads from the transport, and stopped lets cleanUpSession end
 * that loop without a report.
 */
package com.ralrolor.rfb.protocol;

import com.ralrolor.core.SettingsChangedEvent;
import com.ralrolor.drawing.Renderer;
import com.ralrolor.exceptions.AuthenticationFailedException;
import com.ralrolor.exceptions.CommonException;
import com.ralrolor.exceptions.FatalException;
import com.ralrolor.exceptions.TransportException;
import com.ralrolor.exceptions.UnsupportedProtocolVersionException;
import com.ralrolor.exceptions.UnsupportedSecurityTypeException;
import com.ralrolor.rfb.ClipboardController;
import com.ralrolor.rfb.IChangeSettingsListener;
import com.ralrolor.rfb.IRepaintController;
import com.ralrolor.rfb.IRequestString;
import com.ralrolor.rfb.IRfbSessionListener;
import com.ralrolor.rfb.client.ClientToServerMessage;
import com.ralrolor.rfb.client.FramebufferUpdateRequestMessage;
import com.ralrolor.rfb.client.SetEncodingsMessage;
import com.ralrolor.rfb.client.SetPixelFormatMessage;
import com.ralrolor.rfb.encoding.EncodingType;
import com.ralrolor.rfb.encoding.PixelFormat;
import com.ralrolor.rfb.encoding.decoder.CopyRectDecoder;
import com.ralrolor.rfb.encoding.decoder.Decoder;
import com.ralrolor.rfb.encoding.decoder.FramebufferUpdateRectangle;
import com.ralrolor.rfb.encoding.decoder.HextileDecoder;
import com.ralrolor.rfb.encoding.decoder.RawDecoder;
import com.ralrolor.rfb.encoding.decoder.TightDecoder;
import com.ralrolor.rfb.encoding.decoder.ZRLEDecoder;
import com.ralrolor.transport.BaudrateMeter;
import com.ralrolor.transport.Transport;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One RFB session (RFC 6143). handshake() and then startNormalHandling() run on the connection
 * thread; startNormalHandling returns only when the session has ended. Messages to the server
 * are queued and written by a sender thread, so sendMessage may be called from any thread.
 */
public class Protocol implements IChangeSettingsListener {

	/**
	 * Server message type bytes the receive loop dispatches on; any other value ends the session
	 * with a FatalException.
	 */
	private static final int FRAMEBUFFER_UPDATE = 0;
	private static final int SET_COLOUR_MAP_ENTRIES = 1;
	private static final int BELL = 2;
	private static final int SERVER_CUT_TEXT = 3;

	/**
	 * Security type numbers: only None and VNC Authentication are accepted, and 0 marks a failure
	 * whose reason string follows.
	 */
	private static final int SECURITY_INVALID = 0;
	private static final int SECURITY_NONE = 1;
	private static final int SECURITY_VNC_AUTH = 2;

	private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final Transport transport;
	private final IRequestString passwordRetriever;
	private final ProtocolSettings settings;
	private BaudrateMeter baudrateMeter;

	/**
	 * The version this client speaks after agreement: 3, 7 or 8, never the raw server value, so
	 * 3.889 is stored as 8.
	 */
	private int minorVersion;
	private boolean mac;
	/**
	 * Changed by the receive loop on DesktopSize and read from other threads through getters and
	 * sendRefreshMessage, hence volatile.
	 */
	private volatile int fbWidth;
	private volatile int fbHeight;
	private String remoteDesktopName = "";

	private IRepaintController repaintController;
	/**
	 * Replaced on every DesktopSize rectangle; settingsChanged reads it from another thread to
	 * tell whether the session has started.
	 */
	private volatile Renderer renderer;
	/**
	 * The format the server currently sends; only the receive loop changes it, when a pending
	 * format is applied.
	 */
	private PixelFormat pixelFormat;
	/**
	 * The depth last taken from settings; it runs ahead of pixelFormat while a switch is pending.
	 */
	private int colorDepth;
	/**
	 * The list last sent in SetEncodings, compared in settingsChanged so an unchanged list is not
	 * resent.
	 */
	private int[] encodings;
	/**
	 * A new pixel format waits here until the end of the next FramebufferUpdate. Then no update
	 * request is outstanding, so all later updates come in the new format. A separate request to
	 * hurry that update could be answered by a second update in the old format.
	 */
	private final AtomicReference<PixelFormat> pendingPixelFormat =
			new AtomicReference<PixelFormat>();

	/**
	 * One decoder per encoding for the whole session; Tight and ZRLE hold zlib streams that must
	 * persist across rectangles.
	 */
	private final Decoder rawDecoder = new RawDecoder();
	private final Decoder copyRectDecoder = new CopyRectDecoder();
	private final Decoder hextileDecoder = new HextileDecoder();
	private final Decoder zrleDecoder = new ZRLEDecoder();
	private final Decoder tightDecoder = new TightDecoder();

	private volatile boolean stopped;
	private final BlockingQueue<ClientToServerMessage> outgoing =
			new LinkedBlockingQueue<ClientToServerMessage>();
	/**
	 * Sends queued messages in order until stopped or interrupted. take() waits on an empty queue,
	 * so the interrupt from cleanUpSession or from startNormalHandling's finally is what lets it
	 * exit.
	 */
	private final Thread sender = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				while (!stopped) {
					outgoing.take().send(transport);
				}
			} catch (InterruptedException e) {
				// the session has ended
			} catch (TransportException e) {
				// the receiving loop reports the broken connection
			}
		}
	}, "RFB sender");

	public Protocol(Transport transport, IRequestString passwordRetriever,
			ProtocolSettings settings) {
		this.transport = transport;
		this.passwordRetriever = passwordRetriever;
		this.settings = settings;
	}

	public void setBaudrateMeter(BaudrateMeter baudrateMeter) {
		this.baudrateMeter = baudrateMeter;
	}

	/**
	 * ProtocolVersion, security (None or VNC Authentication), ClientInit (shared) and
	 * ServerInit.
	 */
	public void handshake() throws TransportException, UnsupportedProtocolVersionException,
			UnsupportedSecurityTypeException, AuthenticationFailedException, FatalException {
		// ProtocolVersion is exactly 12 bytes, e.g. "RFB 003.008\n". A string that doesn't match,
		// has a major other than 3 or a minor below 3 is rejected.
		String version = new String(transport.readBytes(12), LATIN_1);
		Matcher matcher = Pattern.compile("RFB (\\d{3})\\.(\\d{3})\n").matcher(version);
		if (!matcher.matches() || Integer.parseInt(matcher.group(1)) != 3
				|| Integer.parseInt(matcher.group(2)) < 3) {
			throw new UnsupportedProtocolVersionException("Unsupported protocol version: "
					+ version.trim());
		}
		int serverMinor = Integer.parseInt(matcher.group(2));
		// 3.889 is sent by the server of macOS and works as 3.8. Other versions below 3.7 work as
		// 3.3 (RFC 6143, section 7.1.1).
		mac = serverMinor == 889;
		// Example: 3.889 and 3.8 give 8, 3.7 gives 7, 3.5 gives 3; the chosen version goes back in
		// the same 12-byte form.
		minorVersion = serverMinor >= 8 ? 8 : serverMinor == 7 ? 7 : 3;
		transport.write(("RFB 003.00" + minorVersion + "\n").getBytes(LATIN_1)).flush();

		// In 3.3 the server sends the type as a 4-byte value; 3.7 and later send a list to choose
		// from.
		int securityType = minorVersion == 3 ? readSecurityType() : selectSecurityType();
		if (securityType == SECURITY_VNC_AUTH) {
			// The 16-byte challenge is answered with its DES encryption under the password key.
			byte[] challenge = transport.readBytes(16);
			String password = passwordRetriever.getResult();
			transport.write(encryptChallenge(challenge, password == null ? "" : password))
					.flush();
		}
		// 3.3 and 3.7 send SecurityResult only after VNC Authentication.
		if (securityType == SECURITY_VNC_AUTH || minorVersion == 8) {
			// A nonzero SecurityResult is a failure; only 3.8 follows it with a reason string,
			// which is read into the message.
			if (transport.readInt32() != 0) {
				throw new AuthenticationFailedException(minorVersion == 8
						? "Authentication failed: " + readString() : "Authentication failed");
			}
		}

		// A nonzero shared flag asks the server to keep other clients connected.
		transport.writeByte(1).flush(); // ClientInit: shared
		fbWidth = transport.readUInt16();
		fbHeight = transport.readUInt16();
		// The server's pixel format; startNormalHandling sets the one this client wants.
		transport.skip(16);
		// ServerInit ends with the desktop name as a length-prefixed string.
		remoteDesktopName = readString();
	}

	/**
	 * Sets the pixel format and encodings, creates the renderer, and reads server messages until
	 * the session ends. A failure is told to rfbSessionListener unless cleanUpSession() ended the
	 * session.
	 */
	public void startNormalHandling(IRfbSessionListener rfbSessionListener,
			IRepaintController repaintController, ClipboardController clipboardController) {
		this.repaintController = repaintController;
		// Both controllers hear settings changes, as this object does.
		settings.addListener(repaintController);
		settings.addListener(clipboardController);
		try {
			colorDepth = settings.getColorDepth();
			pixelFormat = PixelFormat.forColorDepth(colorDepth);
			encodings = encodings();
			// Written before the sender starts, so they go ahead of anything queued already.
			new SetPixelFormatMessage(pixelFormat).send(transport);
			new SetEncodingsMessage(encodings).send(transport);
			// The renderer is built from the ServerInit size and the format just requested.
			renderer = repaintController.createRenderer(transport, fbWidth, fbHeight,
					pixelFormat);
			sender.start();
			// The first request is non-incremental, so the whole screen is drawn.
			sendRefreshMessage();

			while (!stopped) {
				int messageType = transport.readUInt8();
				switch (messageType) {
				case FRAMEBUFFER_UPDATE:
					// full is true after a resize or a format switch; either way the next request
					// must be non-incremental, because the drawn contents no longer match.
					boolean full = readFramebufferUpdate();
					// getAndSet takes and clears the pending format in one step, so a format left
					// by settingsChanged during this update is applied exactly once.
					PixelFormat newFormat = pendingPixelFormat.getAndSet(null);
					if (newFormat != null) {
						pixelFormat = newFormat;
						sendMessage(new SetPixelFormatMessage(newFormat));
						repaintController.setPixelFormat(newFormat);
						full = true;
					}
					// Each update is answered with a new request for the whole framebuffer,
					// incremental unless full is set.
					sendMessage(new FramebufferUpdateRequestMessage(!full, 0, 0, fbWidth,
							fbHeight));
					break;
				case SET_COLOUR_MAP_ENTRIES:
					// Unused with a true-colour pixel format.
					transport.skip(3);
					// After the 3 bytes of padding and first-colour index, each entry is 2-byte
					// red, green and blue, 6 bytes in all.
					transport.skip(transport.readUInt16() * 6);
					break;
				// Bell carries nothing beyond its type byte and is ignored.
				case BELL:
					break;
				case SERVER_CUT_TEXT:
					// Three padding bytes precede the 4-byte text length.
					transport.skip(3);
					clipboardController.updateSystemClipboard(
							transport.readBytes((int) transport.readUInt32()));
					break;
				default:
					// After an unknown type the position in the stream is lost, so the session
					// cannot go on.
					throw new FatalException("Unknown server message type " + messageType);
				}
			}
		} catch (Throwable e) {
			// A failure after cleanUpSession is expected, since the owner then closes the socket,
			// and stopped keeps it from being reported.
			if (!stopped) {
				// CommonException messages are shown as they are; other throwables use toString,
				// which keeps their class name.
				rfbSessionListener.rfbSessionStopped(e instanceof CommonException
						? e.getMessage() : e.toString());
			}
		} finally {
			// The sender is interrupted on every exit path; otherwise its take() would keep
			// waiting for messages.
			sender.interrupt();
		}
	}

	/**
	 * Queues a message for the server. May be called from any thread.
	 */
	public void sendMessage(ClientToServerMessage message) {
		// The queue is unbounded, so add does not wait, and messages are written in the order
		// added.
		outgoing.add(message);
	}

	/**
	 * Asks for the whole framebuffer. Not while a new colour depth is pending: its switch asks for
	 * it, and a request sent now could be answered in the old format after the switch.
	 */
	public void sendRefreshMessage() {
		if (pendingPixelFormat.get() == null) {
			sendMessage(new FramebufferUpdateRequestMessage(false, 0, 0, fbWidth, fbHeight));
		}
	}

	/**
	 * A new colour depth is applied at the end of the next FramebufferUpdate, followed by a full
	 * update request. New encodings or JPEG quality are sent at once.
	 */
	@Override
	public void settingsChanged(SettingsChangedEvent e) {
		// Before startNormalHandling there is nothing to change.
		if (renderer == null) {
			return;
		}
		// Only the colour depth is compared here; CopyRect, preferred encoding and JPEG quality
		// all show up as a different encodings() list.
		boolean newColorDepth = settings.getColorDepth() != colorDepth;
		if (newColorDepth) {
			colorDepth = settings.getColorDepth();
			// A second change before the next update replaces the earlier pending format, so only
			// the latest depth is applied.
			pendingPixelFormat.set(PixelFormat.forColorDepth(colorDepth));
		}
		int[] newEncodings = encodings();
		// SetEncodings also goes with a new colour depth: servers that resend the cursor shape on
		// it answer the outstanding request at once, even on a still desktop. Otherwise the next
		// change on the desktop brings that update.
		if (newColorDepth || !Arrays.equals(newEncodings, encodings)) {
			encodings = newEncodings;
			sendMessage(new SetEncodingsMessage(newEncodings));
		}
	}

	/**
	 * Ends the session quietly: the loop stops without telling the listener. The owner closes
	 * the socket.
	 */
	public void cleanUpSession() {
		stopped = true;
		// The interrupt wakes the sender if it is waiting on an empty queue.
		sender.interrupt();
	}

	public int getFbWidth() {
		return fbWidth;
	}

	public int getFbHeight() {
		return fbHeight;
	}

	public String getRemoteDesktopName() {
		return remoteDesktopName;
	}

	/**
	 * Whether the server said it is the one of macOS (protocol version 3.889).
	 */
	public boolean isMac() {
		return mac;
	}

	/**
	 * @return kilobytes per second while receiving updates, or -1 when not known
	 */
	public int kBPS() {
		return baudrateMeter == null ? -1 : baudrateMeter.kBPS();
	}

	/**
	 * The preferred encoding, CopyRect when allowed, the other encodings, the JPEG quality level
	 * when JPEG is allowed, then the Cursor and DesktopSize pseudo-encodings.
	 */
	private int[] encodings() {
		EncodingType preferred = settings.getPreferredEncoding();
		EncodingType[] others = { EncodingType.TIGHT, EncodingType.ZRLE, EncodingType.HEXTILE,
				EncodingType.RAW_ENCODING };
		// Room for the worst case of nine ids: preferred, CopyRect, four others when none equals
		// preferred, the JPEG level, Cursor and DesktopSize.
		int[] ids = new int[others.length + 5];
		int count = 0;
		// The list is in order of preference, so the preferred encoding goes first.
		ids[count++] = preferred.getId();
		if (settings.isAllowCopyRect()) {
			ids[count++] = EncodingType.COPY_RECT.getId();
		}
		// The preferred encoding is skipped here so it is not listed twice.
		for (EncodingType type : others) {
			if (type != preferred) {
				ids[count++] = type.getId();
			}
		}
		if (settings.getJpegQuality() >= 0) {
			// Example: quality 5 sends the level-0 id plus 5; a negative quality leaves the JPEG
			// level out.
			ids[count++] = EncodingType.JPEG_QUALITY_LEVEL_0.getId() + settings.getJpegQuality();
		}
		ids[count++] = EncodingType.RICH_CURSOR.getId();
		ids[count++] = EncodingType.DESKTOP_SIZE.getId();
		// With the default settings the list is Tight, CopyRect, ZRLE, Hextile, Raw, Cursor,
		// DesktopSize, trimmed to seven ids.
		return Arrays.copyOf(ids, count);
	}

	/**
	 * Reads the rest of a FramebufferUpdate and draws it.
	 *
	 * @return whether the desktop size changed, so the next request must be a full one
	 */
	private boolean readFramebufferUpdate() throws TransportException, FatalException {
		boolean resized = false;
		// The meter times the whole update, from its header to the last rectangle.
		if (baudrateMeter != null) {
			baudrateMeter.startMeasuringCycle();
		}
		// One padding byte, then the rectangle count.
		transport.skip(1);
		int count = transport.readUInt16();
		for (int i = 0; i < count; i++) {
			FramebufferUpdateRectangle rect = new FramebufferUpdateRectangle();
			rect.x = transport.readUInt16();
			rect.y = transport.readUInt16();
			rect.width = transport.readUInt16();
			rect.height = transport.readUInt16();
			rect.encodingType = EncodingType.byId(transport.readInt32());
			switch (rect.encodingType) {
			case DESKTOP_SIZE:
				// DesktopSize has no data: the new size is in the header, and later rectangles of
				// this update draw to the new renderer.
				fbWidth = rect.width;
				fbHeight = rect.height;
				renderer = repaintController.createRenderer(transport, fbWidth, fbHeight,
						pixelFormat);
				resized = true;
				break;
			case RICH_CURSOR:
				readCursorShape(rect);
				repaintController.repaintCursor();
				break;
			default:
				// The decoder must read exactly its own data; anything else would shift every
				// later message.
				decoderFor(rect.encodingType).decode(transport, renderer, rect);
				repaintController.repaintBitmap(rect);
			}
		}
		if (baudrateMeter != null) {
			baudrateMeter.stopMeasuringCycle();
		}
		return resized;
	}

	/**
	 * Maps an encoding to its session-long decoder; any other type, such as an unrequested one, is
	 * fatal.
	 */
	private Decoder decoderFor(EncodingType type) throws FatalException {
		switch (type) {
		case RAW_ENCODING:
			return rawDecoder;
		case COPY_RECT:
			return copyRectDecoder;
		case HEXTILE:
			return hextileDecoder;
		case ZRLE:
			return zrleDecoder;
		case TIGHT:
			return tightDecoder;
		default:
			throw new FatalException("Unexpected encoding " + type + " in an update");
		}
	}

	/**
	 * The Cursor pseudo-encoding: width * height pixels, then a bitmask of (width + 7) / 8 bytes
	 * per row. The hotspot is at rect.x, rect.y.
	 */
	private void readCursorShape(FramebufferUpdateRectangle rect) throws TransportException {
		int bytesPerPixel = renderer.colorDecoder.bytesPerPixel;
		byte[] pixels = transport.readBytes(rect.width * rect.height * bytesPerPixel);
		// Mask rows are padded to whole bytes: a 20-pixel-wide cursor has 3 mask bytes a row.
		int maskRow = (rect.width + 7) / 8;
		byte[] mask = transport.readBytes(maskRow * rect.height);
		int[] argb = new int[rect.width * rect.height];
		for (int y = 0, i = 0; y < rect.height; y++) {
			for (int x = 0; x < rect.width; x++, i++) {
				// Bits are read most significant first, so pixel x = 9 is bit 6 of byte 1 in its
				// row. Pixels outside the mask stay 0, fully transparent.
				if ((mask[y * maskRow + x / 8] >> 7 - x % 8 & 1) != 0) {
					// The pixel is decoded from the session format, and alpha is set to opaque.
					argb[i] = 0xff000000 | renderer.getPixelColor(pixels, i * bytesPerPixel);
				}
			}
		}
		renderer.cursor.createCursor(argb, rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * In 3.3 the server picks the security type.
	 */
	private int readSecurityType() throws TransportException, FatalException {
		int type = transport.readInt32();
		// Type 0 means the connection failed, and a reason string follows.
		if (type == SECURITY_INVALID) {
			throw new FatalException(readString());
		}
		if (type != SECURITY_NONE && type != SECURITY_VNC_AUTH) {
			throw new UnsupportedSecurityTypeException("Unsupported security type: " + type);
		}
		return type;
	}

	/**
	 * In 3.7 and 3.8 the client picks the first supported type the server offers.
	 */
	private int selectSecurityType() throws TransportException, FatalException {
		int count = transport.readUInt8();
		// An empty list means failure, followed by a reason string.
		if (count == 0) {
			throw new FatalException(readString());
		}
		byte[] types = transport.readBytes(count);
		StringBuilder offered = new StringBuilder();
		for (byte type : types) {
			// Types are tried in the server's order, so the server's ranking of None against VNC
			// Authentication decides.
			if (type == SECURITY_NONE || type == SECURITY_VNC_AUTH) {
				transport.writeByte(type).flush();
				return type;
			}
			// & 0xff shows types above 127 as positive numbers in the message.
			offered.append(offered.length() == 0 ? "" : ", ").append(type & 0xff);
		}
		throw new UnsupportedSecurityTypeException("Unsupported security types: " + offered);
	}

	/**
	 * VNC Authentication: the challenge is DES-encrypted with the first 8 bytes of the password,
	 * zero-padded, the bits of each byte reversed.
	 */
	private static byte[] encryptChallenge(byte[] challenge, String password)
			throws FatalException {
		byte[] passwordBytes = password.getBytes(UTF_8);
		byte[] key = new byte[8];
		// Bytes past the eighth are ignored. For the bit reversal, 0x01 becomes 0x80 and 0x61
		// becomes 0x86: reverse puts the mirrored byte in the top 8 bits, and >>> 24 brings it
		// down.
		for (int i = 0; i < key.length && i < passwordBytes.length; i++) {
			key[i] = (byte) (Integer.reverse(passwordBytes[i] & 0xff) >>> 24);
		}
		try {
			// ECB without padding encrypts the 16-byte challenge as two separate 8-byte blocks, so
			// the input length must be a multiple of 8.
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return cipher.doFinal(challenge);
		} catch (GeneralSecurityException e) {
			// A failing cipher setup is reported as fatal, not as an authentication failure.
			throw new FatalException(e);
		}
	}

	private String readString() throws TransportException {
		// A 4-byte unsigned length cast to int, then that many bytes decoded as UTF-8.
		return new String(transport.readBytes((int) transport.readUInt32()), UTF_8);
	}
}
