/*
 * Evaluates test expressions against a root object plus named variables, using one of three back
 * ends chosen once at class load: the OGNL bundled with MyBatis, standalone OGNL, or a
 * javax.script JavaScript engine. The static initializer builds one prototype of the first back
 * end whose classes load. newContext clones that prototype, and each subclass's clone builds a
 * fresh context. Callers then put variables, set the root and call eval on that copy, and the
 * prototype itself is used here only to be cloned.
 */
package com.ly.train.component.abtest;

import com.ly.train.component.abtest.collect.ClassPropertiesCollectorLookup;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import ognl.DefaultClassResolver;
import ognl.DefaultTypeConverter;
import ognl.MemberAccess;

import org.apache.ibatis.ognl.Ognl;
import org.apache.ibatis.ognl.OgnlException;

/**
 * Expression evaluator whose implementation is picked when the class loads. Each call works on a
 * clone of that instance, with its own empty context.
 */
abstract class OgnlContext {

    public abstract void initRoot(Object root);

    public abstract int putKeyValue(String key, Object value);

    public abstract boolean containsKey(String key);

    public abstract <T> T eval(String expression);

    /**
     * Built through the no-arg constructor alone, so its context and engine fields are null; it
     * serves only as the template that newContext clones.
     */
    protected static final OgnlContext INSTANCE;

    // Try each implementation in order; the first one whose dependencies load is used
    static {
        String[] implClassNames = {
                "com.ly.train.component.abtest.OgnlContext$MyBatisOgnl",
                "com.ly.train.component.abtest.OgnlContext$OgnlImpl",
                "com.ly.train.component.abtest.OgnlContext$JsMockImpl"
        };
        OgnlContext impl = null;
        for(int i = 0; i< implClassNames.length; i++){
            // Catching Throwable lets a NoClassDefFoundError from an absent library skip to the
            // next name; the break after the try is reached only when construction succeeded.
            try{
                Class implClass = Class.forName(implClassNames[i]);
                Constructor constructor = implClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                impl = (OgnlContext) constructor.newInstance();
            }catch (Throwable e){
                continue;
            }
            break;
        }
        INSTANCE = impl;
        // InstantiationError is an Error, so it leaves class initialization as it is and
        // OgnlContext cannot be used afterwards.
        if(impl == null){
            throw new InstantiationError("无适配的反射工具!");
        }
    }

    /**
     * Returns a new evaluator with its own empty context, so no root or variable is shared between
     * calls or threads.
     */
    static OgnlContext newContext() {
        try {
            // Every subclass overrides clone without calling Object.clone, so no Cloneable check
            // happens and the copy shares no context with INSTANCE.
            return (OgnlContext) INSTANCE.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class MyBatisOgnl extends OgnlContext {

        private org.apache.ibatis.ognl.OgnlContext ognlContext;

        // Fails construction when the library is missing
        private Class dependencyClass = org.apache.ibatis.ognl.OgnlContext.class;

        @Override
        public void initRoot(Object root) {
            ognlContext.setRoot(root);
        }

        @Override
        public int putKeyValue(String key, Object value) {
            // Returns 0 when the key had no value and 1 when an earlier value was replaced;
            // ABTester discards the result.
            return ognlContext.put(key, value) == null ? 0 : 1;
        }

        @Override
        public boolean containsKey(String key) {
            return ognlContext.containsKey(key);
        }

        @Override
        public <T> T eval(String expression) {
            try {
                // Uses the root stored by initRoot, so initRoot must run before eval; bare names
                // resolve against the root's properties and #names against the variables put into
                // the context.
                return (T) Ognl.getValue(expression, ognlContext, ognlContext.getRoot());
            } catch (OgnlException e) {
                throw new RuntimeException("OGNL 执行失败！", e);
            }
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            // A new MyBatis OGNL context with empty variables and no root.
            MyBatisOgnl copy = new MyBatisOgnl();
            copy.ognlContext = new org.apache.ibatis.ognl.OgnlContext();
            return copy;
        }

    }

    private static class OgnlImpl extends OgnlContext implements MemberAccess {

        private ognl.OgnlContext ognlContext;

        // Fails construction when the library is missing
        private Class dependencyClass = ognl.OgnlContext.class;

        @Override
        public void initRoot(Object root) {
            ognlContext.setRoot(root);
        }

        @Override
        public int putKeyValue(String key, Object value) {
            return ognlContext.put(key, value) == null ? 0 : 1;
        }

        @Override
        public boolean containsKey(String key) {
            return ognlContext.containsKey(key);
        }

        @Override
        public <T> T eval(String expression) {
            try {
                return (T) ognl.Ognl.getValue(expression, ognlContext, ognlContext.getRoot());
            } catch (ognl.OgnlException e) {
                throw new RuntimeException("OGNL 执行失败！", e);
            }
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            OgnlImpl copy = new OgnlImpl();
            // The copy is passed as its own MemberAccess, so OGNL asks it through setup, restore
            // and isAccessible which members an expression may touch.
            copy.ognlContext = new ognl.OgnlContext(
                    new DefaultClassResolver(), new DefaultTypeConverter(), copy);
            return copy;
        }

        @Override
        public Object setup(Map context, Object target, Member member, String propertyName) {
            Object result = null;
            if (isAccessible(context, target, member, propertyName)) {
                AccessibleObject accessible = (AccessibleObject) member;
                if (!accessible.isAccessible()) {
                    result = Boolean.TRUE;
                    accessible.setAccessible(true);
                }
            }
            return result;
        }

        @Override
        public void restore(Map context, Object target, Member member, String propertyName, Object state) {
            // Acts only when setup returned a state, applying that Boolean as the member's
            // accessibility.
            if (state != null) {
                ((AccessibleObject) member).setAccessible(((Boolean) state).booleanValue());
            }
        }

        @Override
        public boolean isAccessible(Map context, Object target, Member member, String propertyName) {
            // Only public members pass, so an expression cannot read or call a non-public getter.
            return Modifier.isPublic(member.getModifiers());
        }
    }

    /**
     * Has no library field, so its construction needs nothing beyond the JDK's javax.script
     * interfaces.
     */
    private static class JsMockImpl extends OgnlContext {

        private Bindings context;

        private ScriptEngine engine;

        @Override
        public void initRoot(Object root) {
            // Scripts see no root object, so the root is spread into the bindings. A Map root has
            // its entries copied in as top-level names, and any other root becomes one variable
            // per bean property, each read immediately through its lazy getter.
            if(root instanceof Map){
                context.putAll((Map) root);
            }
            else{
                ClassPropertiesCollectorLookup.lookupAndCollect(root, (name, val) -> {
                    System.out.println(val.get());
                    return context.put(name, val.get()) != null ? 0 : 1;
                });
            }
        }

        @Override
        public int putKeyValue(String key, Object value) {
            return context.put(key, value) == null ? 0 : 1;
        }

        @Override
        public boolean containsKey(String key) {
            return context.containsKey(key);
        }

        @Override
        public <T> T eval(String expression) {
            try {
                // A fresh ScriptContext per call exposes the bindings at engine scope, so root
                // properties and variables are plain global names in the script.
                ScriptContext context = new SimpleScriptContext();
                context.setBindings(this.context, ScriptContext.ENGINE_SCOPE);
                return (T) engine.eval(expression, context);
            } catch (ScriptException e) {
                throw new RuntimeException("JS 执行失败！", e);
            }
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            JsMockImpl copy = new JsMockImpl();
            copy.context = new SimpleBindings();
            // Looked up per clone, so each context gets its own engine from a new manager.
            copy.engine = new ScriptEngineManager().getEngineByName("JavaScript");
            return copy;
        }

    }

}
