/*
 * An A/B model in which each field comes from an optional supplier or a stored string. A non-null
 * supplier wins and is invoked on every access, so returned values can change between calls.
 */
package com.ly.train.component.abtest.provide;

import java.util.function.Supplier;

class FunctionBridgeABModel implements ABModel {
    protected Supplier<String> idFun;
    protected String id;
    protected Supplier<String> nameFun;
    protected String name;
    protected Supplier<String> expressionFun;
    protected String expression;
    protected Supplier<String> abTypeFun;
    protected String abType;

    @Override
    public String id() {
        // A null supplier falls back to the stored id, which stays null if it was never set.
        if (idFun == null) {
            return id;
        }
        return idFun.get();
    }

    @Override
    public String name() {
        if (nameFun == null) {
            return name;
        }
        return nameFun.get();
    }

    @Override
    public String expression() {
        if (expressionFun == null) {
            return expression;
        }
        return expressionFun.get();
    }

    @Override
    public String abType() {
        if (abTypeFun == null) {
            return abType;
        }
        return abTypeFun.get();
    }
}
