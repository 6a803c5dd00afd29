/*
 * Holds two things the pull and push clients share: a renderer proxy that forwards each decoded
 * video frame to an ordered set of sinks and reports the size of the first frame, and helpers that
 * edit SDP text. ProxyRenderer keeps the sink list and the first-frame flag behind its own lock,
 * and RenderTarget and RenderTargets only wrap its add, remove and clear calls. The SDP helpers
 * split a description on CRLF, find an m= or a=rtpmap line by prefix or regex, edit lines in
 * place, and rebuild the text with a CRLF after every line. preferCodec chains findMediaLineIndex,
 * replacePayloadTypes and join, while setCodecBitrate and removeUdpCandidates work on their own.
 */
package com.alberio.wsrtcsdk.client;

import android.annotation.TargetApi;
import android.util.Log;

import com.alberio.wsrtcsdk.utils.ALog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.VideoRenderer;

/**
 * Base client with SDP helper methods and a proxy video renderer.
 */

@TargetApi(19)
public class BasePullClient {

	public interface FrameSizeListener {
		void onFrameSize(int width, int height);
	}
	
	/**
	 * Every method is synchronized on the proxy, so a change to the sink list cannot overlap a
	 * frame being forwarded; sinks and the size listener are called while that lock is held.
	 */
	public static class ProxyRenderer implements VideoRenderer.Callbacks {
		/**
		 * The order of this list is the delivery order, and it never holds the same sink twice
		 * (compared by equals).
		 */
		private LinkedList<VideoRenderer.Callbacks> callbacks = new LinkedList<VideoRenderer.Callbacks>();
		private FrameSizeListener frameSizeListener = null;
		/**
		 * Set on the first frame and reset by no method here, so clearing the sinks or setting a
		 * new listener later never produces a second size report.
		 */
		private boolean frameReceived = false;

		public ProxyRenderer() {
			
		}
		
		public synchronized void clearCallbacks() {
			callbacks.clear();
		}

		public synchronized void setFrameSizeListener(FrameSizeListener listener) {
			this.frameSizeListener = listener;
		}
		
		public synchronized void addCallback(VideoRenderer.Callbacks target) {
			// A sink that is already present keeps its position; adding it again is ignored.
			if (!callbacks.contains(target)) {
				this.callbacks.add(target);
			}
		}

		public synchronized void addCallbackFirst(VideoRenderer.Callbacks target) {
			// An existing sink is moved to the head rather than duplicated, so it is served before
			// all the others.
			if (callbacks.contains(target)) {
				callbacks.remove(target);
			}
			this.callbacks.addFirst(target);
		}
		
		public synchronized boolean removeCallback(VideoRenderer.Callbacks target) {
			// Returns false when the sink was not registered.
			return callbacks.remove(target);
		}
		
		@Override
		public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
			// The flag flips on the first frame even when no listener is set, so a listener set
			// after that frame is never called.
			if (!frameReceived) {
				frameReceived = true;
				if (frameSizeListener != null) {
					frameSizeListener.onFrameSize(frame.width, frame.height);
				}
			}
			
			// With no sink, the proxy must return the frame with renderFrameDone itself, because
			// no sink will receive it.
			if (callbacks.isEmpty()) {
				ALog.d("BaseClient", "Dropping frame in proxy because target is null.");
				VideoRenderer.renderFrameDone(frame);
				return;
			}

			// Each sink gets the same frame object, in list order.
			for (VideoRenderer.Callbacks cb : callbacks) {
				cb.renderFrame(frame);
			}
		}
	}

	/**
	 * Called once, with the size of the first frame a RenderTarget receives.
	 */
	public interface FrameListener {
		void onFirstFrame(int width, int height);
	}

	/**
	 * The remote view of a pull client: a proxy whose frame size listener is a FrameListener.
	 */
	public static class RenderTarget extends ProxyRenderer {
		public void setRenderer(VideoRenderer.Callbacks renderer) {
			addCallback(renderer);
		}

		/**
		 * The given listener is wrapped without a check, so it must be non-null when the first
		 * frame arrives; it is called at most once for each proxy.
		 */
		public void setFrameListener(final FrameListener listener) {
			setFrameSizeListener(new FrameSizeListener() {
				@Override
				public void onFrameSize(int width, int height) {
					listener.onFirstFrame(width, height);
				}
			});
		}

		/**
		 * After release, frames are dropped through the empty-list path, and the first-frame flag
		 * stays set.
		 */
		public void release() {
			clearCallbacks();
			setFrameSizeListener(null);
		}
	}

	/**
	 * The local preview of a push client and the extra targets added later (such as the RTMP
	 * converter); each frame goes to all of them.
	 */
	public static class RenderTargets extends ProxyRenderer {
		/**
		 * When init runs before any addTarget, the local preview is first in the list and gets
		 * each frame before the other targets.
		 */
		public void init(VideoRenderer.Callbacks localRender) {
			addCallback(localRender);
		}

		public void addTarget(VideoRenderer.Callbacks target) {
			addCallback(target);
		}

		/**
		 * Does the same as addTarget and appends to the end of the delivery order.
		 */
		public void addTargetNewApi(VideoRenderer.Callbacks target) {
			addCallback(target);
		}

		public void removeTarget(VideoRenderer.Callbacks target) {
			removeCallback(target);
		}

		public void release() {
			clearCallbacks();
		}
	}

	protected static String preferredCodec = "H264";
	protected static boolean preferIsac = "OPUS".equals("ISAC");

	protected BasePullClient() {

	}

	/**
	 * The trailing space in the prefix makes only the whole media-type token match; the first
	 * matching line wins, and -1 means there is none.
	 */
	protected int findMediaLineIndex(boolean isAudio, String[] sdpLines) {
		String mLinePrefix = isAudio ? "m=audio " : "m=video ";
		for (int i = 0; i < sdpLines.length; i++) {
			if (sdpLines[i].startsWith(mLinePrefix)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Example: [a, b] with "\r\n" and trail set gives a\r\nb\r\n; an empty iterable gives an empty
	 * string even when trail is set.
	 */
	protected String join(Iterable<? extends CharSequence> s, String delimiter, boolean trail) {
	    Iterator<? extends CharSequence> iter = s.iterator();
	    if (!iter.hasNext()) {
	        return "";
	    }
	    StringBuilder buffer = new StringBuilder(iter.next());
	    while (iter.hasNext()) {
	        buffer.append(delimiter).append(iter.next());
	    }
	    if (trail) buffer.append(delimiter);
	    return buffer.toString();
	}

	protected String removeUdpCandidates(String sdpDescription) {
		// Splitting on CRLF drops trailing empty pieces, and the rebuilt text ends every kept line
		// with CRLF.
		String[] lines = sdpDescription.split("\r\n");
		StringBuilder builder = new StringBuilder();

		boolean hasTcp = false;
		// The first pass only looks for one lowercase tcp candidate, because the match is
		// case-sensitive.
		Pattern tcpPattern = Pattern.compile("^a=candidate:\\d+ \\d+ tcp");
		for (int i = 0; i < lines.length; i++) {
			if (tcpPattern.matcher(lines[i]).find()) {
				hasTcp = true;
				break;
			}
		}
		
		// UDP candidate lines are removed only when a TCP candidate exists, so TCP candidates
		// stay; for example, lines a=candidate:1 1 udp … and a=candidate:2 1 tcp … leave only the
		// tcp line.
		if (hasTcp) {
			Pattern p = Pattern.compile("^a=candidate:\\d+ \\d+ udp");
			for (int i = 0; i < lines.length; i++) {
				if (!p.matcher(lines[i]).find()) {
					builder.append(lines[i]).append("\r\n");
				}
			}
			
			return builder.toString();
		} else {
			// If no TCP candidate, keep all UDP candidates.
			return sdpDescription;
		}
	}
	
	protected String preferCodec(String sdpDescription, String codec, boolean isAudio) {
		String[] lines = sdpDescription.split("\r\n");
		// Only the first m= line of the requested kind is rewritten.
		int mLineIndex = findMediaLineIndex(isAudio, lines);
		if (mLineIndex == -1) {
			ALog.w("BaseClient", "No mediaDescription line, so can't prefer " + codec);
			return sdpDescription;
		}
		// A list with all the payload types with name |codec|, stored as strings.
		List<String> codecPayloadTypes = new ArrayList<String>();
		// a=rtpmap:<payload type> <encoding name>/<clock rate>
		// [/<encoding parameters>]
		String pattern = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
		Pattern p = Pattern.compile(pattern);
		for (int i = 0; i < lines.length; i++) {
			Matcher m = p.matcher(lines[i]);
			if (m.matches()) {
				codecPayloadTypes.add(m.group(1));
			}
		}
		if (codecPayloadTypes.isEmpty()) {
			ALog.w("BaseClient", "No payload types with name " + codec);
			return sdpDescription;
		}

		// Example: m=video 9 UDP/TLS/RTP/SAVPF 96 97 100 with a=rtpmap:100 H264/90000 becomes
		// m=video 9 UDP/TLS/RTP/SAVPF 100 96 97.
		String newMLine = replacePayloadTypes(codecPayloadTypes, lines[mLineIndex]);
		if (newMLine == null) {
			return sdpDescription;
		}
		ALog.d("BaseClient", "Change media description from: " + lines[mLineIndex] + " to "
				+ newMLine);
		lines[mLineIndex] = newMLine;
        // The trailing CRLF is restored because split removed it.
        return join(Arrays.asList(lines), "\r\n", true);
	}

	protected String setCodecBitrate(String codec,
			boolean isVideoCodec,
			String sdpDescription,
			int codecBitrate,
			int minCodecBitrate) {
		String[] lines = sdpDescription.split("\r\n");
		int rtpmapLineIndex = -1;
		boolean sdpFormatUpdated = false;
		String codecRtpMap = null;
		// Search for codec rtpmap in format
		// a=rtpmap:<payload type> <encoding name>/<clock rate>
		// [/<encoding parameters>]
		String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
		Pattern codecPattern = Pattern.compile(regex);
		for (int i = 0; i < lines.length; i++) {
			Matcher codecMatcher = codecPattern.matcher(lines[i]);
			if (codecMatcher.matches()) {
				codecRtpMap = codecMatcher.group(1);
				rtpmapLineIndex = i;
				break;
			}
		}
		if (codecRtpMap == null) {
			ALog.w("BaseClient", "No rtpmap for " + codec + " codec");
			return sdpDescription;
		}
		Log.d("BaseClient", "Found " +  codec + " rtpmap " + codecRtpMap
				+ " at " + lines[rtpmapLineIndex]);

		// Check if a=fmtp string already exist in remote SDP for this codec and
		// update it with new bitrate parameter.
		regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
		codecPattern = Pattern.compile(regex);
		for (int i = 0; i < lines.length; i++) {
			Matcher codecMatcher = codecPattern.matcher(lines[i]);
			if (codecMatcher.matches()) {
				Log.d("BaseClient", "Found " +  codec + " " + lines[i]);
				// Video appends only the start bitrate, while audio writes maxaveragebitrate as
				// codecBitrate times 1000, so 32 becomes 32000.
				if (isVideoCodec) {
					lines[i] += "; x-google-start-bitrate=" + codecBitrate;
				} else {
					lines[i] += "; maxaveragebitrate=" + (codecBitrate * 1000);
				}
				Log.d("BaseClient", "Update remote SDP line: " + lines[i]);
				sdpFormatUpdated = true;
				break;
			}
		}

		StringBuilder newSdpDescription = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			newSdpDescription.append(lines[i]).append("\r\n");
			// Append new a=fmtp line if no such line exist for a codec.
			if (!sdpFormatUpdated && i == rtpmapLineIndex) {
				String bitrateSet;
				if (isVideoCodec) {
					// fmtp parameters for video.
					bitrateSet = "a=fmtp:" + codecRtpMap + " x-google-start-bitrate="
							+ codecBitrate + ";x-google-max-bitrate="
							+ codecBitrate + ";x-google-min-bitrate="
							+ minCodecBitrate;
				} else {
					// fmtp parameters for audio.
					bitrateSet = "a=fmtp:" + codecRtpMap + " maxaveragebitrate="
							+ (codecBitrate * 1000);
				}
				Log.d("BaseClient", "Add remote SDP line: " + bitrateSet);
				newSdpDescription.append(bitrateSet).append("\r\n");
			}

		}
		return newSdpDescription.toString();
	}

	protected String replacePayloadTypes(List<String> payloadTypes, String mLine) {
        // The format of mLine is m=<media> <port> <proto> <payload types...>
    	List<String> origLineParts = Arrays.asList(mLine.split(" "));
        // An m-line needs more than three tokens to carry any payload type; null tells preferCodec
        // to keep the description unchanged.
        if (origLineParts.size() <= 3) {
            Log.e("BaseClient", "Wrong SDP media description format: " + mLine);
            return null;
        }

        List<String> header = origLineParts.subList(0, 3);
        List<String> unpreferredPayloadTypes =
                new ArrayList<String>(origLineParts.subList(3, origLineParts.size()));
        // removeAll drops every occurrence of a preferred type from the tail, so none of them
        // appears twice once the prefix is added.
        unpreferredPayloadTypes.removeAll(payloadTypes);
        // Reconstruct the line with |payloadTypes| moved to the beginning of the
        // list.
        List<String> newLineParts = new ArrayList<String>();
        newLineParts.addAll(header);
        newLineParts.addAll(payloadTypes);
        newLineParts.addAll(unpreferredPayloadTypes);

        return join(newLineParts, " ", false);
	}
}
