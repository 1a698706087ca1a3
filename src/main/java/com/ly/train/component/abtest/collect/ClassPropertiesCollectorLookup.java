/*
 * Walks an object's readable bean properties and hands each one, by name and with a lazy getter,
 * to a visitor. The static initializer picks the first of three introspection back ends whose
 * library loads: Spring BeanUtils, Commons BeanUtils, or the JDK Introspector. lookupAndCollect
 * passes every call to that back end. Properties whose declared type is an application class are
 * flattened recursively through chained lazy getters, and a per-thread set of types stops endless
 * descent into self-referencing types.
 */
package com.ly.train.component.abtest.collect;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.ToIntBiFunction;

import org.springframework.beans.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

public abstract class ClassPropertiesCollectorLookup {

    private static final ClassPropertiesCollector collector;

    // Types being descended into on this thread, so a type that holds itself is not entered again
    private static final ThreadLocal<Set<Class>> descending = ThreadLocal.withInitial(HashSet::new);

    // Try each implementation in order; the first one whose dependencies load is used
    static {
        String[] implClassNames = {
                "com.ly.train.component.abtest.collect.ClassPropertiesCollectorLookup$SpringBeanUtils",
                "com.ly.train.component.abtest.collect.ClassPropertiesCollectorLookup$CommonUtil",
                "com.ly.train.component.abtest.collect.ClassPropertiesCollectorLookup$JdkReflect"
        };
        ClassPropertiesCollector impl = null;
        for(int i = 0; i< implClassNames.length; i++){
            // An absent library surfaces as a Throwable during construction, so the loop moves on;
            // JdkReflect needs only the JDK.
            try{
                Class implClass = Class.forName(implClassNames[i]);
                Constructor constructor = implClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                impl = (ClassPropertiesCollector) constructor.newInstance();
            }catch (Throwable e){
                continue;
            }
            break;
        }
        collector = impl;
        if(collector == null){
            throw new InstantiationError("无适配的反射工具!");
        }
    }

    public static void lookupAndCollect(Object obj, ToIntBiFunction<String, Supplier> propertyVisitor){
        collector.collect(obj, propertyVisitor);
    }

    private interface ClassPropertiesCollector {

        default void collect(Object obj, ToIntBiFunction<String, Supplier> propertyVisitor){
            // A null object yields no visits; otherwise the object's runtime class drives
            // introspection.
            if(obj == null){
                return;
            }
            doCollect(obj, obj.getClass(), propertyVisitor);
        }

        void doCollect(Object obj, Class objClass, ToIntBiFunction<String, Supplier> propertyVisitor);

        /**
         * Visits each property by name with a lazy getter. A property whose type is an application
         * class is flattened first: its own properties are visited, under bare names, before the
         * property itself. A type already being flattened on this path is not flattened again.
         */
        default void foreachPropertyDescriptors(PropertyDescriptor[] properties, Object obj,
                                                ToIntBiFunction<String, Supplier> propertyVisitor){
            for (int i = 0; i < properties.length; i++) {
                final PropertyDescriptor pd = properties[i];
                // Skips the getClass property that introspection reports for every bean.
                if(pd.getName().equals("class")){
                    continue;
                }
                // The decision uses the declared property type. add returns false when that type
                // is already on the current path, so a Node with a Node next property is flattened
                // once rather than endlessly; removal in finally lets a sibling property of the
                // same type be flattened too.
                if (hasProperty(pd.getPropertyType()) && descending.get().add(pd.getPropertyType())) {
                    // The nested walk gets a supplier as its object, so getters chain lazily. For
                    // an Order with a user property of type User that has a name, the visitor sees
                    // name, read as order.getUser().getName(), before it sees user. Nested names
                    // are bare, so in a map a later visit can replace an earlier one with the same
                    // name.
                    LazyGetObj<Object> lazyGetObj = new LazyGetObj<>(obj, pd.getReadMethod());
                    try {
                        doCollect(lazyGetObj, pd.getPropertyType(), propertyVisitor);
                    } finally {
                        descending.get().remove(pd.getPropertyType());
                    }
                }
                LazyGetObj<Object> lazyGetObj = new LazyGetObj<>(obj, pd.getReadMethod());
                propertyVisitor.applyAsInt(pd.getName(), lazyGetObj);
            }
        }
    }

    private static boolean hasProperty(Class clazz){
        // A type counts as flattenable only when it has a package, that package starts with none
        // of the listed prefixes, and the type is not primitive.
        return clazz.getPackage() != null &&
                !clazz.getPackage().getName().startsWith("java.") &&
                !clazz.getPackage().getName().startsWith("javax.") &&
                !clazz.getPackage().getName().startsWith("sun.") &&
                !clazz.getPackage().getName().startsWith("w3c.") &&
                !clazz.getPackage().getName().startsWith("org.springframework.") &&
                !clazz.isPrimitive();
    }

    /* ###########################  实现类  ######################################## */
    private static class SpringBeanUtils implements ClassPropertiesCollector {

        // Fails construction when the library is missing
        private Class dependencyClass = BeanUtils.class;

        @Override
        public void doCollect(Object obj, Class objClass, ToIntBiFunction<String, Supplier> propertyVisitor) {
            PropertyDescriptor[] properties = BeanUtils.getPropertyDescriptors(objClass);
            foreachPropertyDescriptors(properties, obj, propertyVisitor);
        }

    }

    private static class JdkReflect implements ClassPropertiesCollector {

        @Override
        public void doCollect(Object obj, Class objClass, ToIntBiFunction<String, Supplier> propertyVisitor) {
            try {
                BeanInfo beanInfo = Introspector.getBeanInfo(objClass);
                PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
                foreachPropertyDescriptors(properties, obj, propertyVisitor);
            } catch (IntrospectionException e) {
                // The exception is printed and the object yields no visits.
                e.printStackTrace();
            }
        }

    }

    private static class CommonUtil implements ClassPropertiesCollector {

        // Fails construction when the library is missing
        private Class dependencyClass = PropertyUtils.class;

        @Override
        public void doCollect(Object obj, Class objClass, ToIntBiFunction<String, Supplier> propertyVisitor) {
            PropertyDescriptor[] properties = PropertyUtils.getPropertyDescriptors(objClass);
            foreachPropertyDescriptors(properties, obj, propertyVisitor);
        }

    }



    /**
     * Defers the getter call until get is invoked; the target may itself be another LazyGetObj for
     * the parent property.
     */
    private static class LazyGetObj<T> implements Supplier<T> {

        private Object obj;

        private Method method;

        public LazyGetObj(Object obj, Method method){
            this.obj = obj;
            this.method = method;
        }

        @Override
        public T get() {
            try {
                // A parent supplier is resolved once and the result replaces obj, so later calls
                // reuse the resolved parent.
                if(obj instanceof Supplier){
                    obj = ((Supplier) obj).get();
                }
                // Opening access lets getters declared in non-public classes be invoked.
                if(!method.isAccessible()){
                    method.setAccessible(true);
                }
                // A missing read method, a null parent or any exception from the getter ends in
                // the catch, so get returns null.
                return (T) method.invoke(obj);
            } catch (Exception e) {
            }
            return null;
        }
    }
}
