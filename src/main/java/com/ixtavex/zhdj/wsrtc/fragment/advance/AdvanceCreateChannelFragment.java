package com.ixtavex.zhdj.wsrtc.fragment.advance;

/**
 * The fragment of a channel that this device creates (the anchor's side); AdvanceChannelFragment
 * tells the assist panel so through an instanceof check.
 */
public class AdvanceCreateChannelFragment extends AdvanceChannelFragment {
}
