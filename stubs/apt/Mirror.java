/*
 * Part of the stand-in for apt (see Main): the apt mirror API over javac's javax.lang.model. Each
 * element, type, annotation and utility is a java.lang.reflect.Proxy with this one handler, which
 * answers only the members that the emitter calls; any other throws
 * UnsupportedOperationException.
 */
package apt;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.EnumType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.TypeVariable;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.type.WildcardType;
import com.sun.mirror.util.TypeVisitor;
import com.sun.mirror.util.Types;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.QualifiedNameable;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.util.ElementFilter;

/**
 * The handler behind every mirror object: it holds the javac object it stands for.
 */
final class Mirror implements InvocationHandler {
   private final ProcessingEnvironment env;
   private final RoundEnvironment round;
   private final Map<String, String> options;
   private final File sourceOutput;
   private final Object target;

   Mirror(ProcessingEnvironment env, RoundEnvironment round, Map<String, String> options,
         File sourceOutput, Object target) {
      this.env = env;
      this.round = round;
      this.options = options;
      this.sourceOutput = sourceOutput;
      this.target = target;
   }

   /**
    * Gives the mirror object for a javac element, type, annotation mirror, processing
    * environment, Filer or Types; null for null.
    */
   Object wrap(Object object) {
      if (object == null) {
         return null;
      }
      return Proxy.newProxyInstance(Mirror.class.getClassLoader(), new Class<?>[] {face(object)},
            new Mirror(env, round, options, sourceOutput, object));
   }

   private List<Object> wrapAll(Collection<?> objects) {
      List<Object> result = new ArrayList<Object>();
      for (Object object : objects) {
         result.add(wrap(object));
      }
      return result;
   }

   private static Object unwrap(Object mirror) {
      return ((Mirror) Proxy.getInvocationHandler(mirror)).target;
   }

   /**
    * The mirror interface that stands for a javac object.
    */
   private static Class<?> face(Object object) {
      if (object instanceof ProcessingEnvironment) {
         return AnnotationProcessorEnvironment.class;
      } else if (object instanceof javax.annotation.processing.Filer) {
         return Filer.class;
      } else if (object instanceof javax.lang.model.util.Types) {
         return Types.class;
      } else if (object instanceof javax.lang.model.element.AnnotationMirror) {
         return AnnotationMirror.class;
      } else if (object instanceof Element) {
         switch (((Element) object).getKind()) {
            case CLASS: case RECORD: return ClassDeclaration.class;
            case ENUM: return EnumDeclaration.class;
            case INTERFACE: return InterfaceDeclaration.class;
            case ANNOTATION_TYPE: return AnnotationTypeDeclaration.class;
            case FIELD: return FieldDeclaration.class;
            case ENUM_CONSTANT: return EnumConstantDeclaration.class;
            case METHOD: return MethodDeclaration.class;
            case CONSTRUCTOR: return ConstructorDeclaration.class;
            case PARAMETER: return ParameterDeclaration.class;
            case PACKAGE: return PackageDeclaration.class;
            default: return Declaration.class;
         }
      }
      javax.lang.model.type.TypeMirror type = (javax.lang.model.type.TypeMirror) object;
      if (type.getKind().isPrimitive()) {
         return PrimitiveType.class;
      }
      switch (type.getKind()) {
         case DECLARED: case ERROR:
            switch (((javax.lang.model.type.DeclaredType) type).asElement().getKind()) {
               case ENUM: return EnumType.class;
               case INTERFACE: return InterfaceType.class;
               case ANNOTATION_TYPE: return AnnotationType.class;
               default: return ClassType.class;
            }
         case ARRAY: return ArrayType.class;
         case VOID: return VoidType.class;
         case TYPEVAR: return TypeVariable.class;
         case WILDCARD: return WildcardType.class;
         default: return TypeMirror.class;
      }
   }

   @Override
   @SuppressWarnings("unchecked")
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      Object arg = (args == null) ? null : args[0];
      switch (method.getName()) {
         case "equals":
            return arg != null && Proxy.isProxyClass(arg.getClass())
                  && Proxy.getInvocationHandler(arg) instanceof Mirror && target.equals(unwrap(arg));
         case "hashCode":
            return target.hashCode();
         case "toString":
            return target.toString();

         // AnnotationProcessorEnvironment
         case "getOptions":
            return options;
         case "getFiler":
            return wrap(env.getFiler());
         case "getTypeUtils":
            return wrap(env.getTypeUtils());
         case "getSpecifiedTypeDeclarations":
            return wrapAll(ElementFilter.typesIn(round.getRootElements()));
         case "getTypeDeclaration":
            return wrap(env.getElementUtils().getTypeElement((String) arg));

         // Filer: a text file on a path relative to the package, under javac's source output
         case "createTextFile":
            // The Filer.Location in args[0] is ignored here, so every text file lands under the
            // source output folder; apt's Filer writes CLASS_TREE files under the class output
            // folder instead.
            File file = new File(new File(sourceOutput, ((String) args[1]).replace('.', File.separatorChar)),
                  ((File) args[2]).getPath());
            file.getParentFile().mkdirs();
            Charset charset = (args[3] == null) ? Charset.defaultCharset() : Charset.forName((String) args[3]);
            return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), charset));

         // Types
         case "getVoidType":
            return wrap(env.getTypeUtils().getNoType(TypeKind.VOID));
         case "isAssignable":
            javax.lang.model.type.TypeMirror from = (javax.lang.model.type.TypeMirror) unwrap(args[0]);
            javax.lang.model.type.TypeMirror to = (javax.lang.model.type.TypeMirror) unwrap(args[1]);
            if (from.getKind() == TypeKind.VOID || to.getKind() == TypeKind.VOID) {
               return from.getKind() == to.getKind();
            }
            return env.getTypeUtils().isAssignable(from, to);

         // Declarations
         case "getSimpleName":
            return ((Element) target).getSimpleName().toString();
         case "getQualifiedName":
            return ((QualifiedNameable) target).getQualifiedName().toString();
         case "getPackage":
            return wrap(env.getElementUtils().getPackageOf((Element) target));
         case "getDocComment":
            return env.getElementUtils().getDocComment((Element) target);
         case "getModifiers":
            Set<Modifier> modifiers = EnumSet.noneOf(Modifier.class);
            for (javax.lang.model.element.Modifier modifier : ((Element) target).getModifiers()) {
               for (Modifier known : Modifier.values()) {
                  if (known.name().equals(modifier.name())) {
                     modifiers.add(known);
                  }
               }
            }
            return modifiers;
         case "getAnnotationMirrors":
            return wrapAll(((Element) target).getAnnotationMirrors());
         case "getAnnotation":
            return ((Element) target).getAnnotation((Class<Annotation>) arg);
         case "getDeclaringType":
            Element enclosing = ((Element) target).getEnclosingElement();
            return (enclosing instanceof TypeElement) ? wrap(enclosing) : null;
         case "getNestedTypes":
            return wrapAll(ElementFilter.typesIn(((Element) target).getEnclosedElements()));
         case "getMethods":
            return wrapAll(ElementFilter.methodsIn(((Element) target).getEnclosedElements()));
         case "getFields":
            return wrapAll(ElementFilter.fieldsIn(((Element) target).getEnclosedElements()));
         case "getConstructors":
            return wrapAll(ElementFilter.constructorsIn(((Element) target).getEnclosedElements()));
         case "getSuperclass":
            javax.lang.model.type.TypeMirror superclass = ((TypeElement) target).getSuperclass();
            return (superclass.getKind() == TypeKind.NONE) ? null : wrap(superclass);
         case "getSuperinterfaces":
            return wrapAll(((TypeElement) target).getInterfaces());
         case "getParameters":
            return wrapAll(((ExecutableElement) target).getParameters());
         case "getReturnType":
            return wrap(((ExecutableElement) target).getReturnType());
         case "getType":
            return wrap(((Element) target).asType());

         // Types and annotation mirrors
         case "getDeclaration":
            return wrap(((javax.lang.model.type.DeclaredType) target).asElement());
         case "getActualTypeArguments":
            return wrapAll(((javax.lang.model.type.DeclaredType) target).getTypeArguments());
         case "getComponentType":
            return wrap(((javax.lang.model.type.ArrayType) target).getComponentType());
         case "getKind":
            return PrimitiveType.Kind.valueOf(((javax.lang.model.type.TypeMirror) target).getKind().name());
         case "accept":
            Class<?> face = face(target);
            try {
               TypeVisitor.class.getMethod("visit" + face.getSimpleName(), face).invoke(arg, proxy);
            } catch (InvocationTargetException e) {
               throw e.getCause();
            }
            return null;
         case "getAnnotationType":
            return wrap(((javax.lang.model.element.AnnotationMirror) target).getAnnotationType());
         default:
            throw new UnsupportedOperationException(method.getName());
      }
   }
}
