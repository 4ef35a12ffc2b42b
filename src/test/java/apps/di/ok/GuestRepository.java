/*
 * A repository that always returns the fixed guest name "Ann", which Reception and Stamp use.
 */
package apps.di.ok;

import mnv.io.annotation.Repository;

@Repository
public class GuestRepository {
    public String find() {
        return "Ann";
    }
}
