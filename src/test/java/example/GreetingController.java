/*
 * Greeting endpoint at GET /hello that joins a configured greeting with a name query parameter.
 */
package example;

import mnv.io.annotation.Value;
import mnv.io.web.annotation.GetMapping;
import mnv.io.web.annotation.RequestMapping;
import mnv.io.web.annotation.RequestParam;
import mnv.io.web.annotation.RestController;

@RestController
@RequestMapping("/hello")
public class GreetingController {

    /**
     * Taken from app.greeting, or "Hello" when the setting is absent.
     */
    @Value("${app.greeting:Hello}")
    private String greeting;

    public record Greeting(String message) {
    }

    @GetMapping
    public Greeting hello(@RequestParam(value = "name", defaultValue = "world") String name) {
        // With no setting and no name the message is "Hello, world!"; with app.greeting set to Hi
        // and name=a it is "Hi, a!".
        return new Greeting(greeting + ", " + name + "!");
    }
}
