/*
 * Checks ABTester.test against a lookup that returns whatever the models field holds, so each test
 * sets models before calling it. Ticket is passed as the target and User as a param. Expressions
 * read the param's properties, including the card's nested level, as #names, and the target's
 * properties as plain names. The tests cover how matching models combine, a thread variable
 * replacing a param value, supplier models read anew and a non-boolean expression.
 */
package com.ly.train.component.abtest;

import com.ly.train.component.abtest.provide.ABModel;
import com.ly.train.component.abtest.provide.ABModelLookup;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ABTesterTest {

    public static class Card {
        public int getLevel() { return 3; }
    }

    public static class User {
        public String getCity() { return "Shanghai"; }
        public Card getCard() { return new Card(); }
    }

    public static class Ticket {
        public int getPrice() { return 120; }
    }

    /**
     * Read by the lookup at call time, not when the lookup is assigned, so changing it between
     * calls changes the models seen.
     */
    private ABModel[] models;

    private String expression;

    @Before
    public void assignLookup() {
        ABModelLookup.AUTO_LOOKUP_INSTANCE = new ABModelLookup() {
            @Override
            public <T> ABModel[] lookup(T target) {
                return models;
            }
        };
    }

    private static ABModel model(String expression, String abType) {
        return ABModel.Builder.newBuilder("1", "test", expression, abType).build();
    }

    @Test
    public void testFlattensParamBeanAndMergesModels() {
        assertEquals("MyBatisOgnl", OgnlContext.INSTANCE.getClass().getSimpleName());
        models = new ABModel[]{
                model("#city == 'Shanghai'", "B"),
                ABModel.Builder.newBuilder(() -> "2", () -> "members",
                        () -> "#level > 2 && price > 100", () -> "A").build()
        };
        // Both models match here (level 3 > 2, price 120 > 100, city Shanghai), and with one B and
        // one A matching, A is expected.
        assertEquals(ABTypeEnum.A, ABTester.test(new Ticket(), new User()));
    }

    @Test
    public void testUnionOfMatchingModels() {
        models = new ABModel[]{model("#level == 3", "B"), model("#city == 'Shanghai'", "B")};
        assertEquals(ABTypeEnum.B, ABTester.test(new Ticket(), new User()));
        models = new ABModel[]{model("#level == 3", "B"), model("price == 120", "A")};
        assertEquals(ABTypeEnum.A, ABTester.test(new Ticket(), new User()));
        models = new ABModel[]{model("#level == 4", "A"), model("#city == 'Beijing'", "B")};
        // Level is 3 and city is Shanghai, so neither model matches and N is expected.
        assertEquals(ABTypeEnum.N, ABTester.test(new Ticket(), new User()));
        // A later call without the param does not see the earlier call's names.
        models = new ABModel[]{model("#city == null", "B")};
        assertEquals(ABTypeEnum.B, ABTester.test(new Ticket()));
    }

    @Test
    public void testThreadVariableReplacesParam() {
        models = new ABModel[]{model("#city == 'Beijing'", "A")};
        // The thread value for city wins over User's Shanghai. It is removed in finally so later
        // tests on this thread don't see it.
        ABTester.threadVars.set(Collections.singletonMap("city", "Beijing"));
        try {
            assertEquals(ABTypeEnum.A, ABTester.test(new Ticket(), new User()));
        } finally {
            ABTester.threadVars.remove();
        }
    }

    @Test
    public void testSupplierModelIsReadOnEachCall() {
        models = new ABModel[]{ABModel.Builder.newBuilder(() -> "1", () -> "test", () -> expression, () -> "B").build()};
        expression = "#city == 'Shanghai'";
        assertEquals(ABTypeEnum.B, ABTester.test(new Ticket(), new User()));
        expression = "#city == 'Beijing'";
        assertEquals(ABTypeEnum.N, ABTester.test(new Ticket(), new User()));
    }

    @Test(expected = ClassCastException.class)
    public void testExpressionWithoutBooleanFails() {
        // #city yields a String rather than a boolean, and the test expects that to throw.
        models = new ABModel[]{model("#city", "A")};
        ABTester.test(new Ticket(), new User());
    }
}
