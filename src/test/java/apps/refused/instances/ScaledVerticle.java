/*
 * Verticle asking for two instances, which StartupRefusalsTest expects start to refuse.
 */
package apps.refused.instances;

import io.vertx.core.AbstractVerticle;

import mnv.io.annotation.MnVXVerticle;

@MnVXVerticle(instances = 2)
public class ScaledVerticle extends AbstractVerticle {
}
