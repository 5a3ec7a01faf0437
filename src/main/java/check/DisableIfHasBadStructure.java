/*
 * Defines a method annotation whose JUnit execution condition runs before each marked test and
 * decides whether to skip it. The condition builds a key from the test's class simple name and
 * method name, then looks that key up in the static map that UsedInFunctionalTests fills when
 * structure tests fail. If any failed structure tests are recorded under the key, the test is
 * disabled with a message naming them, worded according to CheckThat.usedLang. Entries exist only
 * if those structure tests have already run.
 */
package check;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.extension.ConditionEvaluationResult;
import org.junit.jupiter.api.extension.ExecutionCondition;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;

@ExtendWith(DisableIfHasBadStructure.Structure.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DisableIfHasBadStructure {

    class Structure implements ExecutionCondition {

        @Override
        public ConditionEvaluationResult evaluateExecutionCondition(ExtensionContext context) {
            var req = new UsedInFunctionalTests.ReqMethod(
                    context.getRequiredTestClass().getSimpleName(),
                    context.getRequiredTestMethod().getName()
            );

            // A key that no failed structure test ever recorded gets an empty set, so the test
            // stays enabled.
            var structureNames = UsedInFunctionalTests.classToFailedStructures.getOrDefault(req, Set.of());


            if (structureNames.isEmpty()) {
                return ConditionEvaluationResult.enabled("OK");
            } else {
                // Sorting gives a stable order whatever the set's iteration order, e.g. {"b", "a"}
                // becomes "a, b".
                var names = structureNames.stream().sorted().collect(Collectors.joining(", "));
                // One name yields "Required structure is not OK: a"; two yield "Required
                // structures are not OK: a, b".
                var is = structureNames.size() == 1 ? " is" : "s are";

                var enMessage = "Required structure%s not OK: %s".formatted(
                        is, names);

                var huMessage = "A szerkezeti teszt sikertelen: %s".formatted(names);

                return ConditionEvaluationResult.disabled(
                        CheckThat.usedLang == CheckThat.Lang.EN
                                ? enMessage
                                : huMessage);
            }
        }
    }
}
