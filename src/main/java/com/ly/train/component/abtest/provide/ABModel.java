/*
 * Models an A/B experiment as four strings: id, name, expression and type. The nested builder
 * fills one package-private FunctionBridgeABModel, either with fixed values or with suppliers that
 * are read on each access. Setters change that single instance and return the builder for
 * chaining. build returns the same instance, not a copy, so setter calls made after build still
 * change the model already handed out.
 */
package com.ly.train.component.abtest.provide;

import java.util.function.Supplier;

public interface ABModel {
    /** 实验id */
    String id();

    /** 实验名称 */
    String name();

    /** 实验表达式 */
    String expression();

    /** 实验类型 */
    String abType();

     class Builder {
        /**
         * Created once per builder; every setter writes into it and build returns it.
         */
        private FunctionBridgeABModel abModel = new FunctionBridgeABModel();

        private Builder() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static Builder newBuilder(String id, String name, String expression, String abType) {
            return new Builder().id(id).name(name).expression(expression).abType(abType);
        }

        /**
         * Values resolve lazily: each accessor on the built model calls the matching supplier
         * again.
         */
        public static Builder newBuilder(Supplier<String> idGetter, Supplier<String> nameGetter,
                                         Supplier<String> expressionGetter, Supplier<String> abTypeGetter) {
            return new Builder().idGetter(idGetter).nameGetter(nameGetter).expressionGetter(expressionGetter)
                    .abTypeGetter(abTypeGetter);
        }


        /**
         * Calling this twice returns the same shared object.
         */
        public ABModel build() {
            return abModel;
        }

        /** 实验编号 */
        public Builder id(String id) {
            abModel.id = id;
            return this;
        }

        /** 实验名称 */
        public Builder name(String name) {
            abModel.name = name;
            return this;
        }

        /** 实验表达式 */
        public Builder expression(String expression) {
            abModel.expression = expression;
            return this;
        }

        /** 实验类型 */
        public Builder abType(String abType) {
            abModel.abType = abType;
            return this;
        }

        /** 实验id获取器 */
        public Builder idGetter(Supplier<String> idGetter) {
            // Once set, this supplier overrides any value from id(String), whatever the call
            // order.
            abModel.idFun = idGetter;
            return this;
        }

        /** 实验名称获取器 */
        public Builder nameGetter(Supplier<String> nameGetter) {
            abModel.nameFun = nameGetter;
            return this;
        }

        /** 实验表达式获取器 */
        public Builder expressionGetter(Supplier<String> expressionGetter) {
            abModel.expressionFun = expressionGetter;
            return this;
        }

        /** 实验类型获取器 */
        public Builder abTypeGetter(Supplier<String> abTypeGetter) {
            abModel.abTypeFun = abTypeGetter;
            return this;
        }
    }
}
