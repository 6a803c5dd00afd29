/*
 * Builds a two-stage filter group from the given shaders: a SmoothFilter with its default factor
 * of 2.6, followed by a PostProcessFilter created with null.
 */
package com.alberio.wsrtcsdk.utils.gl;

import com.alberio.wsrtcsdk.utils.gl.filter.FilterGroup;
import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;

import java.util.ArrayList;
import java.util.List;

public class SmoothFilterGroup extends FilterGroup {

	public SmoothFilterGroup(String vertexShader, String fragmentShader) {
		super(buildFilters(vertexShader, fragmentShader));
	}

	/**
	 * Static because it runs inside the super call, before the instance exists.
	 */
	private static List<GlFilter> buildFilters(String vertexShader, String fragmentShader) {
		List<GlFilter> filters = new ArrayList<GlFilter>();
		filters.add(new SmoothFilter(vertexShader, fragmentShader));
		filters.add(new PostProcessFilter(null));
		return filters;
	}

}
