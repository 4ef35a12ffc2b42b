/*
 * Marked as a verticle without implementing Verticle, so start refuses it.
 */
package apps.refused.verticle;

import mnv.io.annotation.MnVXVerticle;

@MnVXVerticle
public class NotAVerticle {
}
