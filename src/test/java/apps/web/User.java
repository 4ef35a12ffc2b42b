/*
 * Validated request body for POST /bind/users, with constraints on each public field.
 */
package apps.web;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

public class User {

    @NotBlank
    public String name;

    @Email
    public String email;

    @Min(0)
    public int age;
}
