/*
 * Decides which test group an object falls into. It looks up the rule models for the object and
 * builds a fresh expression context. Into that context it puts the properties of each extra
 * parameter as variables, then the object as root, then any per-thread variables. It then
 * evaluates each model's expression, and merges the groups of all models whose expression holds
 * into one result that starts from N.
 */
package com.ly.train.component.abtest;

import com.ly.train.component.abtest.collect.ClassPropertiesCollectorLookup;
import com.ly.train.component.abtest.provide.ABModel;
import com.ly.train.component.abtest.provide.ABModelLookup;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.ToIntBiFunction;

public abstract class ABTester {

    /**
     * Read on every test call and copied into the context last, after parameters and root; nothing
     * in this class sets it.
     */
    protected static ThreadLocal<Map<String, Object>> threadVars = new ThreadLocal<>();

    public static <T> ABTypeEnum test(T testObj, Object ... param){
        ABModel[] abModels = ABModelLookup.AUTO_LOOKUP_INSTANCE.lookup(testObj);
        final OgnlContext context = OgnlContext.newContext();
        if(param != null && param.length > 0){
            for(int i = 0; i< param.length; i++){
                collectParamsNames(param[i], (name, val) -> context.putKeyValue(name, val.get()));
            }
        }
        context.initRoot(testObj);
        Optional<Map<String, Object>> vars = Optional.ofNullable(threadVars.get());
        if(vars.isPresent()){
            for(Map.Entry<String, Object> keyVal : vars.get().entrySet()){
                context.putKeyValue(keyVal.getKey(), keyVal.getValue());
            }
        }
        ABTypeEnum abType = ABTypeEnum.N;
        for(ABModel abModel : abModels){
            // The expression must yield a Boolean, because a null result fails on unboxing; an
            // abType string that names no constant makes valueOf throw.
            boolean isAbTest = context.eval(abModel.expression());
            if(isAbTest){
                ABTypeEnum abTypeResult = ABTypeEnum.valueOf(abModel.abType());
                abType = union(abTypeResult, abType);
            }
        }
        return abType;
    }

    private static void collectParamsNames(Object obj, ToIntBiFunction<String, Supplier> propertyVisitor) {
        ClassPropertiesCollectorLookup.lookupAndCollect(obj, propertyVisitor);
    }

    /**
     * N leaves the other side unchanged, equal values stay, and two different non-N values
     * collapse to A: union(B, N) gives B, union(B, B) gives B, and union(B, A) gives A.
     */
    private static ABTypeEnum union(ABTypeEnum src, ABTypeEnum dest){
        return (src == ABTypeEnum.N || src == dest) ? dest :
                (dest == ABTypeEnum.N ? src : ABTypeEnum.A);
    }
}
