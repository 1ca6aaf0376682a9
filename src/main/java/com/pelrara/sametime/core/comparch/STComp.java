package com.pelrara.sametime.core.comparch;

/**
 * The API half of a component. The subclass registers itself with
 * {@link STSession#registerComponent(String, STCompApi)} under {@link #getName()}.
 */
public abstract class STComp extends STCompPart implements STCompApi {

	/**
	 * Unlike STCompImpl, this registers nothing; the subclass must call registerComponent itself.
	 */
	protected STComp(String name, STSession session) {
		super(name, session);
	}
}
