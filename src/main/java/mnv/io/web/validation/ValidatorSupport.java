/*
 * Runs Bean Validation on an object through one shared validator built when the class loads, and
 * throws a ConstraintViolationException carrying every violation found; a null object passes
 * without being checked.
 */
package mnv.io.web.validation;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.util.Set;

public final class ValidatorSupport {

    private static final ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
    private static final Validator validator = factory.getValidator();

    private ValidatorSupport() {
    }

    public static void validate(Object object) {
        if (object == null) {
            return;
        }
        Set<ConstraintViolation<Object>> violations = validator.validate(object);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }
}
