package apps.di.ok;

import java.time.Clock;

import mnv.io.annotation.Autowired;
import mnv.io.annotation.Service;
import mnv.io.annotation.Value;

/** Field injection: fields are set after construction, @Bean products included. */
@Service
public class WelcomeService {

    @Autowired
    public Stamp stamp;

    @Autowired
    public Clock clock;

    @Autowired
    public GuestRepository repository;

    @Value("${app.visits:3}")
    public int visits;
}
