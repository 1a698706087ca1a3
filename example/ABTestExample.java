/*
 * Builds a user, their card and a ticket, then registers a lookup that returns two fixed models
 * for any target. It prints the type ABTester.test picks for the ticket, with the user as a param.
 * The model expressions read the user's city and card level and the ticket's price.
 */
import com.ly.train.component.abtest.ABTester;
import com.ly.train.component.abtest.ABTypeEnum;
import com.ly.train.component.abtest.provide.ABModel;
import com.ly.train.component.abtest.provide.ABModelLookup;

/**
 * Runs one A/B test: a user from Shanghai, holding a member card, buys a ticket.
 */
public class ABTestExample {

    public static class Card {
        private int level = 3;
        public int getLevel() { return level; }
    }

    public static class User {
        private String city = "Shanghai";
        private Card card = new Card();
        public String getCity() { return city; }
        public Card getCard() { return card; }
    }

    public static class Ticket {
        private int price = 120;
        public int getPrice() { return price; }
    }

    public static void main(String[] args) {
        // The caller assigns its own lookup; the library ships none.
        ABModelLookup.AUTO_LOOKUP_INSTANCE = new ABModelLookup() {
            @Override
            public <T> ABModel[] lookup(T target) {
                // A new array is built on every lookup, and the second model supplies each part
                // through a lambda. With these values both expressions hold, and ABTesterTest
                // expects A for the same pair.
                return new ABModel[]{
                        ABModel.Builder.newBuilder("1", "shanghai", "#city == 'Shanghai'", "B").build(),
                        ABModel.Builder.newBuilder(() -> "2", () -> "members",
                                () -> "#level > 2 && price > 100", () -> "A").build()
                };
            }
        };
        ABTypeEnum type = ABTester.test(new Ticket(), new User());
        System.out.println("AB type: " + type);
    }
}
