package mnv.io.eventbus;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;

/**
 * The message an {@code @EventHandler} with a {@link Message} parameter receives. Replies go through
 * {@link EventBusPayload#encode}, so a POJO reply travels as JSON like a returned value does.
 */
final class EncodingMessage implements Message<Object> {

    private final Message<Object> delegate;

    EncodingMessage(Message<Object> delegate) {
        this.delegate = delegate;
    }

    @Override
    public String address() {
        return delegate.address();
    }

    @Override
    public MultiMap headers() {
        return delegate.headers();
    }

    @Override
    public Object body() {
        return delegate.body();
    }

    @Override
    public String replyAddress() {
        return delegate.replyAddress();
    }

    @Override
    public boolean isSend() {
        return delegate.isSend();
    }

    @Override
    public void reply(Object message, DeliveryOptions options) {
        delegate.reply(EventBusPayload.encode(message), options);
    }

    @Override
    public <R> Future<Message<R>> replyAndRequest(Object message, DeliveryOptions options) {
        return delegate.replyAndRequest(EventBusPayload.encode(message), options);
    }

    @Override
    public void fail(int failureCode, String message) {
        delegate.fail(failureCode, message);
    }
}
