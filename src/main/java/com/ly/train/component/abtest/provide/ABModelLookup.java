/*
 * Abstract hook that maps any target object to the A/B models that apply to it.
 */
package com.ly.train.component.abtest.provide;

public abstract class ABModelLookup {

    /** 默认自动查找实现。 */
    public static ABModelLookup AUTO_LOOKUP_INSTANCE;

    /**
     * 动态获取 abmodel。
     */
    public abstract <T> ABModel[] lookup(T target);

}
