/*
 * Decides whether a request and a handler parameter involve multipart uploads, and turns the
 * request's uploaded files into the value that parameter expects. A parameter counts as multipart
 * when it carries RequestPart, or when its declared class plus generic arguments show a
 * MultipartFile, a List of MultipartFile or a Map whose value is MultipartFile. resolvePart reads
 * ctx.fileUploads() and builds one of three shapes from them: a Map keyed by field name, a List
 * for one field name, or a single MultipartFile. The required flag is enforced for the list and
 * single shapes.
 */
package mnv.io.web.multipart;

import io.vertx.ext.web.FileUpload;
import io.vertx.ext.web.RoutingContext;

import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mnv.io.exception.BadRequestException;
import mnv.io.web.annotation.RequestPart;

/**
 * Multipart parameter detection and resolution for {@code multipart/form-data}.
 */
public final class MultipartSupport {

    private MultipartSupport() {
    }

    /**
     * Only the Content-Type prefix is checked, ignoring case, so both multipart/form-data;
     * boundary=... and multipart/mixed count. A request without the header is not multipart.
     */
    public static boolean isMultipartRequest(RoutingContext ctx) {
        String contentType = ctx.request().getHeader("Content-Type");
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }

    public static boolean isMultipartParameter(Parameter param) {
        // An explicit RequestPart annotation is enough on its own, whatever the parameter's type.
        // Otherwise the type checks below decide.
        if (param.isAnnotationPresent(RequestPart.class)) {
            return true;
        }
        return isMultipartFileType(param.getType())
                || isMultipartFileList(param)
                || isMultipartFileMap(param);
    }

    public static boolean isMultipartFileType(Class<?> type) {
        return MultipartFile.class.isAssignableFrom(type);
    }

    public static boolean isMultipartFileList(Parameter param) {
        if (!List.class.isAssignableFrom(param.getType())) {
            return false;
        }
        // A raw List yields null here, and a wildcard element is not a Class, so neither is
        // treated as a file list.
        Type arg = listElementType(param);
        return arg instanceof Class<?> clazz && MultipartFile.class.isAssignableFrom(clazz);
    }

    public static boolean isMultipartFileMap(Parameter param) {
        if (!Map.class.isAssignableFrom(param.getType())) {
            return false;
        }
        // The value type is the second type argument, so Map<String, MultipartFile> qualifies but
        // a raw Map does not.
        Type arg = mapValueType(param);
        return arg instanceof Class<?> clazz && MultipartFile.class.isAssignableFrom(clazz);
    }

    public static Object resolvePart(RoutingContext ctx, String name, Class<?> type, boolean required) {
        List<FileUpload> uploads = ctx.fileUploads();

        // putIfAbsent keeps the first upload per field name, so two files both sent as "doc" give
        // one entry holding the first file.
        if (Map.class.isAssignableFrom(type) && name.isEmpty()) {
            Map<String, MultipartFile> map = new LinkedHashMap<>();
            for (FileUpload upload : uploads) {
                map.putIfAbsent(upload.name(), MultipartFile.from(upload));
            }
            return map;
        }

        // Every upload with the given field name is collected in request order. When none match
        // and required is false, an empty list is returned.
        if (List.class.isAssignableFrom(type)) {
            if (name.isEmpty()) {
                throw new BadRequestException("Part name is required for List<MultipartFile>");
            }
            List<MultipartFile> files = new ArrayList<>();
            for (FileUpload upload : uploads) {
                if (name.equals(upload.name())) {
                    files.add(MultipartFile.from(upload));
                }
            }
            if (files.isEmpty() && required) {
                throw new BadRequestException("Missing multipart part: " + name);
            }
            return files;
        }

        // The first upload with the name is used, and a missing part becomes
        // MultipartFile.empty(). A present but zero-byte upload also reports isEmpty, so required
        // rejects both cases.
        FileUpload match = findUpload(uploads, name);
        MultipartFile file = match != null ? MultipartFile.from(match) : MultipartFile.empty();

        if (file.isEmpty() && required) {
            throw new BadRequestException("Missing multipart file: " + name);
        }
        return file;
    }

    private static FileUpload findUpload(List<FileUpload> uploads, String name) {
        for (FileUpload upload : uploads) {
            if (name.equals(upload.name())) {
                return upload;
            }
        }
        return null;
    }

    /**
     * Returns null unless the declared type has exactly one type argument, as in
     * List<MultipartFile>.
     */
    private static Type listElementType(Parameter param) {
        if (param.getParameterizedType() instanceof ParameterizedType pt) {
            Type[] args = pt.getActualTypeArguments();
            if (args.length == 1) {
                return args[0];
            }
        }
        return null;
    }

    /**
     * Returns the value argument of a two-argument parameterized type; raw maps give null.
     */
    private static Type mapValueType(Parameter param) {
        if (param.getParameterizedType() instanceof ParameterizedType pt) {
            Type[] args = pt.getActualTypeArguments();
            if (args.length == 2) {
                return args[1];
            }
        }
        return null;
    }
}
