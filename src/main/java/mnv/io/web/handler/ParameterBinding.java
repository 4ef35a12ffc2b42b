/*
 * Turns each controller method parameter into a function that reads its value from a routing
 * context. from lets the registry check each parameter, picks a binder through fromParameter, and
 * wraps that binder with bean validation when the parameter carries @Valid. fromParameter tests
 * the parameter's type and annotations in a fixed order, and the first match wins. A parameter it
 * cannot bind throws while the bindings are built, so the failure never waits for a request.
 */
package mnv.io.web.handler;

import io.vertx.ext.web.RoutingContext;

import jakarta.validation.Valid;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import mnv.io.web.annotation.CookieValue;
import mnv.io.web.annotation.PathVariable;
import mnv.io.web.annotation.RequestBody;
import mnv.io.web.annotation.RequestHeader;
import mnv.io.web.annotation.RequestParam;
import mnv.io.web.annotation.RequestPart;
import mnv.io.web.context.RequestArgumentResolverRegistry;
import mnv.io.web.context.RequestArgumentSupport;
import mnv.io.web.context.RequestContext;
import mnv.io.web.multipart.MultipartSupport;
import mnv.io.web.validation.ValidatorSupport;

/**
 * Binds one controller parameter from an active {@link RoutingContext}.
 */
@FunctionalInterface
public interface ParameterBinding {

  Object resolve(RoutingContext ctx);

  /** Builds bindings for every parameter of {@code method} in declaration order. */
  static ParameterBinding[] from(
    Method method,
      RequestArgumentResolverRegistry registry
  ){
    Parameter[] params = method.getParameters();
    ParameterBinding[] bindings = new ParameterBinding[params.length];

    for(int i = 0; i < params.length; i++){
      // The registry checks each parameter before any binder is chosen, so whatever it rejects
      // fails while the method is being set up.
      registry.validate(params[i], method.getName());
      ParameterBinding binding = fromParameter(params[i], method.getName(), registry);

      if(params[i].isAnnotationPresent(Valid.class)){
        // The wrapper resolves first and then validates the resolved value on every call,
        // returning that same value.
        bindings[i] = ctx -> {
          Object value = binding.resolve(ctx);
          ValidatorSupport.validate(value);
          return value;
        };
      }else{
        bindings[i] = binding;
      }
    }

    return bindings;
  }

  private static ParameterBinding fromParameter(
    Parameter param,
    String methodName,
    RequestArgumentResolverRegistry registry
  ){
    Class<?> type = param.getType();

    // Context types are tested first, so a RoutingContext or RequestContext parameter never
    // reaches a registry resolver or an annotation binder.
    if(RoutingContext.class.isAssignableFrom(type)){
      return ctx -> ctx;
    }
    if(RequestContext.class.isAssignableFrom(type)){
      return ctx -> RequestContext.of(ctx);
    }

    // A registered resolver takes precedence over every built-in annotation below, including
    // @PathVariable and @RequestBody.
    if(registry.supports(param)){
      return ctx -> registry.resolve(RequestContext.of(ctx), param);
    }

    // A parameter marked as a request argument without a matching resolver fails here instead of
    // falling through to the annotation binders.
    if(RequestArgumentSupport.hasRequestArgument(param)){
      throw new IllegalArgumentException(
          "No RequestArgumentResolver for parameter "
            + param.getName()
            + " in "
            + methodName
      );
    }

    if(param.isAnnotationPresent(PathVariable.class)){
      return ControllerParameterBinders.pathVariable(param, methodName);
    }

    // Multipart file types go to the part binder whatever their annotation, because this test runs
    // before the @RequestParam, @RequestHeader, @CookieValue and @RequestBody checks.
    if(param.isAnnotationPresent(RequestPart.class)
      || MultipartSupport.isMultipartFileType(type)
      || MultipartSupport.isMultipartFileList(param)
      || MultipartSupport.isMultipartFileMap(param)){
      return ControllerParameterBinders.requestPart(param, methodName);
    }

    if(param.isAnnotationPresent(RequestParam.class)){
      if(MultipartSupport.isMultipartFileType(type)){
        return ControllerParameterBinders.requestPart(param, methodName);
      }
      return ControllerParameterBinders.queryParam(param, methodName);
    }

    if(param.isAnnotationPresent(RequestHeader.class)){
      return ControllerParameterBinders.requestHeader(param, methodName);
    }

    if(param.isAnnotationPresent(CookieValue.class)){
      return ControllerParameterBinders.cookieValue(param, methodName);
    }

    if(param.isAnnotationPresent(RequestBody.class)){
      return ControllerParameterBinders.requestBody(param);
    }

    // A parameter with no context type, resolver or recognised annotation is rejected when the
    // bindings are built.
    throw new IllegalArgumentException(
        "Unsupported parameter: "
          + param.getName()
          + " in "
          + methodName
    );
  }

}
