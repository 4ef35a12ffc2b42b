package apps.di.ok;

import mnv.io.annotation.Component;

/** Constructor injection: the @Primary greeter wins over the other implementation. */
@Component
public class Reception {

    public final Greeter greeter;
    public final GuestRepository repository;

    public Reception(Greeter greeter, GuestRepository repository) {
        this.greeter = greeter;
        this.repository = repository;
    }

    public String welcome() {
        return greeter.greet(repository.find());
    }
}
