package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;

import java.io.IOException;

/**
 * The id of one login of a user or server. Same wire form as STId.
 */
public class STLoginId extends STId {

	public STLoginId(String id, String communityName) {
		super(id, communityName);
	}

	public STLoginId(NdrInputStream in) throws IOException {
		// Equals an STId with the same id and community, because STId.equals only tests instanceof
		// STId.
		super(in);
	}
}
