/*
 * Records which structure tests failed, keyed by the functional tests that depend on them. After
 * each method carrying this annotation in a class whose simple name ends in "StructureTest", a
 * thrown failure causes the method's name to be added under every functional method listed in
 * value(). The functional class name is derived from the structure class name.
 * DisableIfHasBadStructure reads the shared static map before functional tests run. The map is a
 * plain HashMap that is never cleared, so entries accumulate for the whole run.
 */
package check;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;

@ExtendWith(UsedInFunctionalTests.Structure.class)
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UsedInFunctionalTests {
    /**
     * A field in an annotation type is implicitly public static final. Each key is a functional
     * test's class simple name plus method name, and each value holds the names of the failed
     * structure test methods.
     */
    Map<ReqMethod, Set<String>> classToFailedStructures = new HashMap<>();

    /**
     * Method names in the derived functional test class that rely on the annotated structure test.
     */
    String[] value();

    class Structure implements AfterEachCallback {

        @Override
        public void afterEach(ExtensionContext context) throws Exception {
            var testClassName = context.getRequiredTestClass().getSimpleName();
            var testMethod = context.getRequiredTestMethod();
            // Only a directly declared annotation counts; methods without it return with no
            // effect.
            var annotation = testMethod.getDeclaredAnnotation(UsedInFunctionalTests.class);
            if (annotation != null) {
                // Collecting to a set drops repeated method names.
                var functionalTestMethods = Arrays.stream(annotation.value()).collect(Collectors.toSet());
                if (testClassName.endsWith("StructureTest")) {
                    testMethodAfter(context, testClassName, testMethod, functionalTestMethods);
                }
            }
        }

        private void testMethodAfter(ExtensionContext context, String testClassName, Method testMethod, Set<String> functionalTestMethods) {
            // Only a thrown failure is recorded. A run that throws nothing leaves the map
            // untouched.
            if (context.getExecutionException().isEmpty()) {
                return;
            }

            // The functional test class shares the name, with "StructureTest" replaced by "Test"
            var functionalTestClassName = testClassName.replaceAll("StructureTest", "Test");

            for (var functionalTestMethod : functionalTestMethods) {
                addToFailed(
                        new ReqMethod(functionalTestClassName, functionalTestMethod),
                        testMethod.getName()
                );
            }
        }

        /**
         * Creates the set on the first failure for a target. A structure method that fails more
         * than once is still listed only once.
         */
        private void addToFailed(ReqMethod targetMethod, String structureTestMethodName) {
            if (!classToFailedStructures.containsKey(targetMethod)) {
                classToFailedStructures.put(targetMethod, new HashSet<>());
            }

            classToFailedStructures.get(targetMethod).add(structureTestMethodName);
        }
    }

    /**
     * Record equality lets a key built in DisableIfHasBadStructure match one stored here when both
     * names are equal.
     */
    record ReqMethod(String className, String methodName) {
    }
}
