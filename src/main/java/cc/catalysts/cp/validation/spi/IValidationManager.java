package cc.catalysts.cp.validation.spi;

import org.springframework.validation.BindException;

/**
 * Contract for validating arbitrary objects; errors surface as a BindException rather than a
 * return value.
 */
public interface IValidationManager {
    /**
     * Validates the object
     *
     * @throws org.springframework.validation.BindException in case of any error
     */
    void validate(Object object) throws BindException;
}
