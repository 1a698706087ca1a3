/*
 * The three test groups an object can fall into, each with a description.
 */
package com.ly.train.component.abtest;

public enum ABTypeEnum {

    A("实验对象"), B("参照对象"), N("普通对象");

    private String description;

    ABTypeEnum(String description) {
        this.description = description;
    }
}
