/*
 * Stand-in for the platform framework's request layer (not its source): POST /{service}/{request}
 * with a JSON array of the arguments calls that request of the @ChainService bean. No sign-in.
 */
package inc.yukawa.chain.base.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.anno.ChainRequest;
import inc.yukawa.chain.base.core.anno.ChainService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
public class ChainRequestRouter {

    private static final Logger LOG = LoggerFactory.getLogger(ChainRequestRouter.class);

    private final ApplicationContext context;
    private final ObjectMapper mapper;

    public ChainRequestRouter(ApplicationContext context, ObjectMapper mapper) {
        this.context = context;
        this.mapper = mapper;
    }

    /**
     * Answers a Mono's value, a Flux's values as an array, a plain value as it is (all as JSON);
     * 403 for an AccessDeniedException, 400 with the message for other errors, 404 for an unknown
     * service or request.
     */
    @PostMapping("/{service}/{request}")
    public Mono<ResponseEntity<String>> call(@PathVariable String service, @PathVariable String request,
                                             @RequestBody(required = false) JsonNode args) {
        final Object bean = context.getBeansWithAnnotation(ChainService.class).values().stream()
                .filter(b -> service.equals(AnnotatedElementUtils.findMergedAnnotation(
                        AopUtils.getTargetClass(b), ChainService.class).value()))
                .findFirst().orElse(null);
        final Method method = bean == null ? null : findRequest(AopUtils.getTargetClass(bean), request);
        if (method == null) {
            return Mono.just(ResponseEntity.status(HttpStatus.NOT_FOUND).body(service + "/" + request));
        }
        return Mono.defer(() -> {
                       try {
                           return answer(invoke(bean, method, args));
                       } catch (Exception e) {
                           return Mono.error(e);
                       }
                   })
                   .map(json -> ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(json))
                   .onErrorResume(e -> {
                       LOG.info("{}/{} failed: {}", service, request, e.toString());
                       final HttpStatus status = e instanceof org.springframework.security.access.AccessDeniedException
                                                 || e instanceof java.nio.file.AccessDeniedException
                                                 ? HttpStatus.FORBIDDEN : HttpStatus.BAD_REQUEST;
                       return Mono.just(ResponseEntity.status(status).body(String.valueOf(e.getMessage())));
                   });
    }

    /** the request by its Java name, else the one method whose @ChainRequest value it is */
    private static Method findRequest(Class<?> type, String request) {
        final List<Method> requests = Arrays.stream(type.getMethods())
                .filter(m -> !m.isBridge() && AnnotatedElementUtils.hasAnnotation(m, ChainRequest.class))
                .collect(Collectors.toList());
        final List<Method> byName = requests.stream().filter(m -> m.getName().equals(request))
                                            .collect(Collectors.toList());
        final List<Method> byValue = requests.stream().filter(m -> request.equals(
                AnnotatedElementUtils.findMergedAnnotation(m, ChainRequest.class).value())).collect(Collectors.toList());
        return byName.size() == 1 ? byName.get(0) : byName.isEmpty() && byValue.size() == 1 ? byValue.get(0) : null;
    }

    private Object invoke(Object bean, Method method, JsonNode args) throws Exception {
        final Object[] values = new Object[method.getParameterCount()];
        for (int i = 0; i < values.length; i++) {
            final JsonNode arg = args == null ? null : args.get(i);
            values[i] = arg == null ? null : mapper.convertValue(arg, ResolvableType.forMethodParameter(
                    method, i, AopUtils.getTargetClass(bean)).resolve(Object.class));
        }
        try {
            return method.invoke(bean, values);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private Mono<String> answer(Object result) {
        final Mono<?> value = result instanceof Mono ? (Mono<?>) result
                              : result instanceof Flux ? ((Flux<?>) result).collectList() : Mono.justOrEmpty(result);
        return value.map(v -> {
            try {
                return mapper.writeValueAsString(v);
            } catch (JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
