package com.pelrara.sametime.core.comparch;

/**
 * The public side of a component, as registered in an STSession and returned by
 * {@link STSession#getCompApi(String)}. Each service interface extends it.
 */
public interface STCompApi {
}
