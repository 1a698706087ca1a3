/*
 * Runs ABTester in a separate class loader whose class path leaves out chosen jars. It then
 * reports which OgnlContext implementation and which property collector the library picked, and
 * the type the test gave. runWithout builds the loader and calls Probe inside it, and the test
 * checks one expected choice for each set of missing jars.
 */
package com.ly.train.component.abtest;

import com.ly.train.component.abtest.collect.ClassPropertiesCollectorLookup;
import com.ly.train.component.abtest.provide.ABModel;
import com.ly.train.component.abtest.provide.ABModelLookup;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Runs the library in a fresh class loader without some jars, so that each static block chooses
 * its implementation anew.
 */
public class BackendFallbackTest {

    /** Loaded in the fresh class loader: tests one expression and names the chosen implementations. */
    public static class Probe implements Function<String, String> {
        /**
         * Joins with spaces the simple class names of OgnlContext.INSTANCE and of the private
         * static collector field's value, then the AB type.
         */
        @Override
        public String apply(String expression) {
            ABModelLookup.AUTO_LOOKUP_INSTANCE = new ABModelLookup() {
                @Override
                public <T> ABModel[] lookup(T target) {
                    return new ABModel[]{ABModel.Builder.newBuilder("1", "test", expression, "A").build()};
                }
            };
            ABTypeEnum abType = ABTester.test(new ABTesterTest.Ticket(), new ABTesterTest.User());
            try {
                Field collector = ClassPropertiesCollectorLookup.class.getDeclaredField("collector");
                collector.setAccessible(true);
                return OgnlContext.INSTANCE.getClass().getSimpleName() + " "
                        + collector.get(null).getClass().getSimpleName() + " " + abType;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Keeps each class path entry whose file name starts with none of the prefixes, e.g. "ognl-"
     * hides an ognl jar of any version while class folders stay. With the system loader's parent
     * as parent, library and test classes are loaded again from the kept URLs rather than
     * delegated to the app loader.
     */
    private static String runWithout(String expression, String... hiddenJars) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            boolean hidden = false;
            for (String jar : hiddenJars) {
                hidden |= new File(entry).getName().startsWith(jar);
            }
            if (!hidden) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        // The context loader points at the new loader only for the call and is restored in
        // finally, so later tests keep the original.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
                ClassLoader.getSystemClassLoader().getParent())) {
            Thread.currentThread().setContextClassLoader(loader);
            // The cast to Function works because that type comes from the parent loader and is
            // shared, while Probe here is a different class from the one in this file.
            Function<String, String> probe = (Function<String, String>) loader.loadClass(Probe.class.getName()).newInstance();
            return probe.apply(expression);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    public void testEachFallbackWorksWithoutTheLibrariesBeforeIt() throws Exception {
        String ognl = "#level > 2 && #city == 'Shanghai' && price > 100";
        assertEquals("OgnlImpl SpringBeanUtils A", runWithout(ognl, "mybatis-"));
        assertEquals("JsMockImpl SpringBeanUtils A",
                runWithout("level > 2 && city == 'Shanghai' && price > 100", "mybatis-", "ognl-"));
        assertEquals("MyBatisOgnl CommonUtil A", runWithout(ognl, "spring-beans-"));
        assertEquals("MyBatisOgnl JdkReflect A", runWithout(ognl, "spring-beans-", "commons-beanutils-"));
    }
}
