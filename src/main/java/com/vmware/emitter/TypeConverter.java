/*
 * Converts Java types seen through the mirror API into IDL type names, optionally with a qualified
 * name and an array element name. `convert` and `convertInternal` create a fresh visitor for each
 * type. The visitor handles primitive, void, annotation, array, enum and declared types, recording
 * a type code, a reference name, a qualified name and an element name, which `getType` and
 * `getTypeInfo` then combine. The user mapping table and the flag for unannotated types are static
 * and shared by every conversion, so they must be set before converting. `processPrimitiveMapping`
 * can afterwards swap a core type name for a user mapping.
 */
package com.vmware.emitter;

import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.EnumType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.util.SimpleTypeVisitor;
import com.vmware.vise.core.model.data;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Converts the method'd parameter / return types to a name string that may be.
 * used in IDL. Converter handles possible Array and Generic types and
 * deduces the type corresponding to it.
 *
 * In particular it handles the case when the type was declared and defined in a java class and the case when
 * the type was defined on any of its implemented interfaces.
 *
 */
public class TypeConverter {
    /**
     * Selects whether a mapped name is returned with its package (`qualified`) or as the last
     * dotted segment only (`simple`).
     */
    public static enum NameStyle {
        simple, qualified
    }

    /**
     * Returns the IDL type name of the given type
     * @param type       The type to convert
     * @return the name of the given type
     */
    public static String convert(TypeMirror type) {
        // A new visitor is needed for each call because the visitor keeps its result in instance
        // fields that the visit methods only ever add to.
        TypeConverterVisitor visitor = new TypeConverterVisitor();
        type.accept(visitor);
        return visitor.getType();
    }

    /**
     * Given a string of the form "typeFullName:typeToUseFullName, typeFullName:typeToUseFullName, ..."
     * Add the specified type mappings.
     * @param commaSeparatedMappings the comma separated list of type mappings
     */
    public static void addToTypeMap(String commaSeparatedMappings) {
        // Null or empty input leaves the shared mapping table unchanged.
        if (commaSeparatedMappings == null || commaSeparatedMappings.isEmpty()) {
            return;
        }

        // Writes straight into the static table, so the mappings affect every later conversion. A
        // repeated key replaces the earlier value. For example, "a.Foo:b.Bar, a.Baz:Qux" stores
        // a.Foo→b.Bar and a.Baz→Qux after trimming.
        HashMap<String, String> mappedTypeByName = TypeConverterVisitor._sMappedTypeByName;
        String[] pairs = commaSeparatedMappings.split(",");
        for (String mapping : pairs) {
            String[] keyValue = mapping.split(":");
            mappedTypeByName.put(keyValue[0].trim(), keyValue[1].trim());
        }
    }

    /**
     * Indicates whether the types which have no @data annotation should be allowed in the interfaces' IDL
     * @param allow true to allow types without the @data annotation
     */
    public static void setAllowTypesWithoutAnnotation(boolean allow) {
        // Static and read during `visitDeclaredType`, so it has to be set before the conversions
        // it should affect.
        TypeConverterVisitor._allowTypesWithoutAnnotation = allow;
    }

    /**
     * Holds the type info of a given data type
     *
     */
    public static class TypeInfo {
        /**
         * Simple or configured IDL name. The constructor may cut it down to the part after the
         * last dot.
         */
        private String _name;
        /**
         * Name of the element type when the converted type is an array or collection; null
         * otherwise.
         */
        private String _arrayElementType;
        /**
         * Full dotted name when one is known; null for core types and unqualified mappings.
         */
        private String _qualifiedName;
        /**
         * Set only by `processPrimitiveMapping` when a core type name was replaced by a user
         * mapping.
         */
        private boolean _primitiveTypeMapped = false;

        TypeInfo(String name, String arrayElementType, String qualifiedName) {
            _name = name;
            _arrayElementType = arrayElementType;
            _qualifiedName = qualifiedName;

            // A dotted name with no separate qualified name is split. For example, ("com.x.Foo",
            // null, null) gives name "Foo" and qualified name "com.x.Foo".
            if (qualifiedName == null && name.contains(".")) {
                _qualifiedName = name;
                _name = name.substring(name.lastIndexOf(".") + 1);
            }
        }

        public String getName() {
            return _name;
        }
        private void setName(String name) {
            _name = name;
        }
        public String getArrayElementType() {
            return _arrayElementType;
        }
        public String getQualifiedName() {
            return _qualifiedName;
        }
        private void setQualifiedName(String qname) {
            _qualifiedName = qname;
        }
        public boolean isPrimitiveTypeMapped() {
            return _primitiveTypeMapped;
        }

        private void setPrimitiveTypeMapped(boolean mapped) {
            _primitiveTypeMapped = mapped;
        }
        /**
         * Returns the text before the last dot of the qualified name, e.g. "com.x" for
         * "com.x.Foo". Returns "" when there is no qualified name or it has no dot.
         */
        public String getPackage() {
            if (_qualifiedName == null)
                return "";

            int lastDotIndex = _qualifiedName.lastIndexOf(".");
            if (lastDotIndex < 0)
                return "";

            return _qualifiedName.substring(0, lastDotIndex);
        }
    }

    /**
     * Runs the same visitor as `convert` but returns the full TypeInfo, with no primitive mapping
     * applied.
     */
    static TypeInfo convertInternal(TypeMirror type) {
        return convertInternal(type, false);
    }

    static TypeInfo convertInternal(TypeMirror type, boolean allowPrimitiveMapping) {
        TypeConverterVisitor visitor = new TypeConverterVisitor();
        type.accept(visitor);
        TypeInfo typeInfo = visitor.getTypeInfo();

        // Without the flag the visitor result is returned unchanged. With it, a core type name may
        // be rewritten in place to a user mapping.
        if (!allowPrimitiveMapping)
            return typeInfo;

        processPrimitiveMapping(typeInfo);
        return typeInfo;
    }

    static void processPrimitiveMapping(TypeInfo typeInfo) {
        // Copies the core table so that adding "Array" here does not change the shared static
        // table.
        HashMap<String, TypeConverterVisitor.Type> typeIdByNameMap =
            new HashMap<String, TypeConverterVisitor.Type>(TypeConverterVisitor.getTypeIdByNameMap());
        typeIdByNameMap.put("Array", TypeConverterVisitor.Type.ARRAY);

        // Applies only when the name is unqualified (no qualified name, or one equal to the name),
        // is a key of the core table or "Array", and has an entry in the user mapping table.
        if ((typeInfo.getQualifiedName() == null || typeInfo.getQualifiedName().equals(typeInfo.getName())) &&
                typeIdByNameMap.containsKey(typeInfo.getName()) &&
                TypeConverterVisitor.hasMappedType(typeInfo.getName())) {

            String mappedName = TypeConverterVisitor.getMappedType(typeInfo.getName());
            // A dotted mapping is split into qualified and simple name, e.g. "a.b.Text" gives
            // qualified "a.b.Text" and name "Text". An undotted one becomes the name and clears
            // the qualified name.
            if (mappedName.contains(".")) {
                typeInfo.setQualifiedName(mappedName);
                typeInfo.setName(mappedName.substring(mappedName.lastIndexOf(".") + 1));
            } else {
                typeInfo.setQualifiedName(null);
                typeInfo.setName(mappedName);
            }
            typeInfo.setPrimitiveTypeMapped(true);
        }
    }

    /**
     * Implements a visitor to do the actual type conversion
     *
     */
    private static class TypeConverterVisitor extends SimpleTypeVisitor {
        /**
         * Name of a referenced data, enum or mapped type. When set, and the type code is not
         * ARRAY, it takes precedence over the type code in `getType`.
         */
        private String refType = null;
        /**
         * Name of the array or collection element type, passed on to TypeInfo.
         */
        private String componentType;
        /**
         * Type code for core types. It is null until a visit method assigns it.
         */
        private Type type;
        /**
         * Qualified name of the referenced type; cleared again when the type becomes an array
         * element.
         */
        private String qname;
        private static boolean _allowTypesWithoutAnnotation = false;

        /**
         * Type mappings added through addToTypeMap
         */
        private static HashMap<String, String> _sMappedTypeByName = new HashMap<String, String>();

        /**
         * This is the core java type mapped table
         */
        private static HashMap<String, Type> _sTypeIdByName = new HashMap<String, Type>();
        static {
            // Keys are simple names, so any declared type with one of these simple names matches,
            // whatever its package. Both "Date" and "Calendar" map to DATE.
            _sTypeIdByName.put("Boolean", Type.BOOLEAN);
            _sTypeIdByName.put("String", Type.STRING);
            _sTypeIdByName.put("Date", Type.DATE);
            _sTypeIdByName.put("Calendar", Type.DATE);
            _sTypeIdByName.put("Short", Type.SHORT);
            _sTypeIdByName.put("Integer", Type.INT);
            _sTypeIdByName.put("Long", Type.LONG);
            _sTypeIdByName.put("Float", Type.FLOAT);
            _sTypeIdByName.put("Double", Type.DOUBLE);
            _sTypeIdByName.put("Number", Type.NUMBER);
            _sTypeIdByName.put("Byte", Type.BYTE);
            _sTypeIdByName.put("BigInteger", Type.BIG_INTEGER);
            _sTypeIdByName.put("Character", Type.CHAR);
            _sTypeIdByName.put("void", Type.VOID);
            _sTypeIdByName.put("Collection", Type.COLLECTION);
        }

        public String getType() {
            // A reference name wins unless the type code is ARRAY. Otherwise the type code's enum
            // name is looked up as a Configuration property, with "Object" as the fallback, e.g.
            // INT is looked up under key "INT".
            if ((refType != null) && (type != Type.ARRAY)) {
                return refType;
            }
            else {
                return Configuration.getProperty(String.valueOf(type), "Object");
            }
        }

        TypeInfo getTypeInfo() {
            return new TypeInfo(getType(), componentType, qname);
        }

        @Override
        public void visitPrimitiveType(PrimitiveType t) {
            // The eight primitive kinds map to the core code of the same name; any other kind
            // becomes OBJECT.
            PrimitiveType.Kind kind = t.getKind();
            if (PrimitiveType.Kind.BOOLEAN.equals(kind)) {
                type = Type.BOOLEAN;
            } else if  (PrimitiveType.Kind.INT.equals(kind)) {
                type = Type.INT;
            } else if  (PrimitiveType.Kind.BYTE.equals(kind)) {
                type = Type.BYTE;
            } else if  (PrimitiveType.Kind.CHAR.equals(kind)) {
                type = Type.CHAR;
            } else if  (PrimitiveType.Kind.DOUBLE.equals(kind)) {
                type = Type.DOUBLE;
            } else if  (PrimitiveType.Kind.FLOAT.equals(kind)) {
                type = Type.FLOAT;
            } else if  (PrimitiveType.Kind.LONG.equals(kind)) {
                type = Type.LONG;
            } else if  (PrimitiveType.Kind.SHORT.equals(kind)) {
                type = Type.SHORT;
            } else {
                type = Type.OBJECT;
            }
        }

        @Override
        public void visitVoidType(VoidType t) {
            type = Type.VOID;
        }

        @Override
        public void visitAnnotationType(AnnotationType t) {
            final Collection typeArgs = t.getActualTypeArguments();
            // A single type argument is converted in place of this type. Two or more make it
            // ARRAY. With none, nothing is recorded.
            if (typeArgs.size() == 1) {
                ((TypeMirror)typeArgs.iterator().next()).accept(this);
            } else if (!typeArgs.isEmpty()) {  // More than one
                type = Type.ARRAY;
            }
        }

        @Override
        public void visitArrayType(ArrayType t) {
            // The element type is visited first, so this visitor's fields describe the element
            // before they are turned into array information.
            t.getComponentType().accept(this);
            // Only a core element type with no reference name can become one of the typed array
            // codes.
            if (type != null && refType == null)
            {
                // In case the component type is a primitive type, set the componentType and
                // the type of the array accordingly.
                for(Type candidate : EnumSet.range(Type.BOOLEAN, Type.DOUBLE)) {
                    // The range BOOLEAN..DOUBLE covers STRING and the boxed types mapped in the
                    // core table, so Integer[] and String[] are handled here as well.
                    if (type.equals(candidate)) // Primitive??
                    {
                        // Set it primitive type
                        componentType = getType();
                        // Works because the *_ARRAY constants repeat the order of BOOLEAN..DOUBLE.
                        // For example, INT has ordinal 4 and BOOLEAN_ARRAY has ordinal 10, giving
                        // 14, which is INT_ARRAY.
                        type = Type.values()[candidate.ordinal() + Type.BOOLEAN_ARRAY.ordinal()];
                        // A byte[] keeps no element type name, unlike the other typed arrays.
                        if (type == Type.BYTE_ARRAY)
                            componentType = null;
                        return;
                    }
                }
            }

            // For any other element, its qualified name (or else its reference name) becomes the
            // element name. The reference fields are cleared so that `getType` falls through to
            // the ARRAY code.
            componentType = qname != null ? qname : refType;
            qname = null;
            refType = null;
            type = Type.ARRAY;
        }

        @Override
        public void visitEnumType(EnumType t) {
            final TypeDeclaration visitedType = t.getDeclaration();
            data dataAnnotation = AnnotationTypes.getOrCreateDataAnnotation(visitedType);
             // Enums are always referenced by name. The data annotation's name is used when it is
             // non-empty, otherwise the resolved class name.
             qname = PackageManager.resolveQualifiedName(visitedType);
             refType = (dataAnnotation.name().length() > 0) ? dataAnnotation.name() :
                 PackageManager.resolveClassName(visitedType);
         }

        @Override
        public void visitDeclaredType(DeclaredType t) {
            final TypeDeclaration visitedType = t.getDeclaration();
            // With no declaration there is nothing to resolve, so the type is treated as OBJECT.
            if (visitedType == null) {
                type = Type.OBJECT;
                refType = null;
                return;
            }

            String tname = visitedType.getSimpleName();

            // Core types win over everything else, matched by simple name only.
            if (_sTypeIdByName.containsKey(tname)) {
                type = _sTypeIdByName.get(tname);
                return;
            }

            // Check if the type is defined in the type mapping table
            String mappedName = getMappedName(t, NameStyle.qualified);
            if (mappedName != null) {
                qname = mappedName;
                refType = getMappedName(t, NameStyle.simple);
                return;
            }

            // Check to find mapping for the java interfaces implemented by the data type
            TypeInfo typeInfo = lookupInterfaceType(t);
            // The name comes from `Type.name()` in `lookupInterfaceType`, so `valueOf` gets back
            // the code. For example, a class implementing Collection<Foo> gets COLLECTION with
            // element Foo.
            if (typeInfo != null) {
                type = Type.valueOf(typeInfo.getName());
                componentType = typeInfo.getArrayElementType();
                return;
            }

            boolean isDataType = EmitterUtil.hasDataAnnotation(visitedType,
                                                            _allowTypesWithoutAnnotation);

            // Data-annotated types and public Throwables become references. Public types in java
            // packages or annotated managed become OBJECT. Other public types also become
            // references. Non-public, unannotated types become OBJECT.
            if (isDataType || EmitterUtil.isPublic(visitedType)) {
                if (isDataType || EmitterUtil.isOfTypeThrowable(visitedType)) {
                     data dataAnnotation = AnnotationTypes.getOrCreateDataAnnotation(visitedType);
                     qname = PackageManager.resolveQualifiedName(visitedType);
                     refType = (dataAnnotation.name().length() > 0) ? dataAnnotation.name() :
                         PackageManager.resolveClassName(visitedType);
                 } else if (EmitterUtil.isJavaPackage(visitedType) || EmitterUtil.hasAnnotation(visitedType, "managed")) {
                     // By default, java packages are treated as objects.
                     type = Type.OBJECT;
                 } else {
                     data dataAnnotation = AnnotationTypes.getOrCreateDataAnnotation(visitedType);
                     qname = PackageManager.resolveQualifiedName(visitedType);
                     refType = (dataAnnotation.name().length() > 0) ? dataAnnotation.name() :
                         PackageManager.resolveClassName(visitedType);
                }
            } else {
                // Class is not public so treat it as an object.
                type = Type.OBJECT;
            }
        }

        /**
         * Returns the mapping for this type or for the nearest superclass that has one. Service or
         * managed types also check their direct superinterfaces in order, and the first match
         * wins. Returns null when nothing matches.
         */
        private String getMappedName(DeclaredType t, NameStyle nameStyle) {
            if ((t == null) || (t.getDeclaration() == null))
                return null;
            TypeDeclaration type = t.getDeclaration();
            String fullName = type.getQualifiedName();

            if (_sMappedTypeByName.containsKey(fullName)) {
                return getMappedNameIfAny(t, nameStyle);
            } else if (type instanceof ClassDeclaration) {

                // Recursively check the superclass for a mapped type
                ClassDeclaration decl = (ClassDeclaration) type;
                if (decl.getSuperclass() != null) {
                    String mappedName = getMappedName(decl.getSuperclass(), nameStyle);
                    if (mappedName != null)
                        return mappedName;
                }
            }
            // Recursively check the interfaces of the given Java class
            if (AnnotationTypes.hasAnnotation(type.getAnnotationMirrors(), "service") ||
                    AnnotationTypes.hasAnnotation(type.getAnnotationMirrors(), "managed")) {
                Collection<InterfaceType> interfaces = type.getSuperinterfaces();
                if ((interfaces != null) && (!interfaces.isEmpty())) {
                    for (InterfaceType intfType : interfaces) {
                        String mappedName = getMappedName(intfType, nameStyle);
                        if (mappedName != null) {
                            return mappedName;
                        }
                    }
                }
            }
            return null;
        }

        private String getMappedNameIfAny(DeclaredType t, NameStyle nameStyle) {
            // The simple style reuses the TypeInfo constructor to drop the package, e.g. the
            // mapping "a.b.Text" gives "Text".
            String fullName = t.getDeclaration().getQualifiedName();
            if (!_sMappedTypeByName.containsKey(fullName)) {
                return null;
            }
            String mappedName = _sMappedTypeByName.get(fullName);
            if (nameStyle == NameStyle.qualified) {
                return mappedName;
            }

            TypeInfo typeInfo = new TypeInfo(mappedName, null, null);
            return typeInfo.getName();
        }

        /**
         * Looks only at the first superinterface. If it is a core type it gives the result, with
         * the first type argument of `t` as the element. Otherwise the search continues into that
         * interface's own superinterfaces, and any result found there is returned as is.
         */
        private TypeInfo lookupInterfaceType(DeclaredType t) {
            TypeInfo result = null;
            String compType = getActualArgumentType(t);
            for (Iterator<InterfaceType> iterator = t.getDeclaration().getSuperinterfaces().iterator();
                            iterator.hasNext();) {
                InterfaceType intfType = iterator.next();
                if (!_sTypeIdByName.containsKey(intfType.getDeclaration().getSimpleName())) {
                    return lookupInterfaceType(intfType);
                }
                Type type = _sTypeIdByName.get(intfType.getDeclaration().getSimpleName());
                // If the original data type is/defined on Java5 Collection<T> class
                // Find the array type of the elements in the collection from the actual usage
                // and pass it as the array element type when constructing the type information.
                result = new TypeInfo(type.name(), compType, null);
                break;
            }

            return result;
        }

        private String getActualArgumentType(DeclaredType t) {
            String compType = null;
            // Only the first type argument is used, e.g. Map<K,V> yields K. It is converted
            // recursively without primitive mapping, and its qualified name is preferred over its
            // simple name.
            Collection<TypeMirror> argTypes = t.getActualTypeArguments();
            if ((argTypes != null) && (!argTypes.isEmpty())) {
                TypeMirror mirror = argTypes.iterator().next();
                TypeInfo typeInfo = convertInternal(mirror);
                compType = (typeInfo.getQualifiedName() != null) ? typeInfo.getQualifiedName() : typeInfo._name;
            }

            return compType;
        }

        /**
         * The order of the constants matters: BOOLEAN..DOUBLE and BOOLEAN_ARRAY..DOUBLE_ARRAY are
         * parallel sequences that `visitArrayType` relies on for its ordinal offset.
         */
        private static enum Type {
            BOOLEAN,
            STRING,
            BYTE,
            CHAR,
            INT,
            SHORT,
            LONG,
            FLOAT,
            DOUBLE,
            NUMBER,
            BOOLEAN_ARRAY,
            STRING_ARRAY,
            BYTE_ARRAY,
            CHAR_ARRAY,
            INT_ARRAY,
            SHORT_ARRAY,
            LONG_ARRAY,
            FLOAT_ARRAY,
            DOUBLE_ARRAY,
            BIG_INTEGER,
            ARRAY,
            OBJECT,
            DATE,
            CALENDAR,
            MAP,
            VOID,
            COLLECTION,
        }

        /**
         * Returns the shared table itself; `processPrimitiveMapping` copies it before adding to
         * it.
         */
        private static HashMap<String, Type> getTypeIdByNameMap() {
            return _sTypeIdByName;
        }

        /**
         * Matches names exactly against the keys given to `addToTypeMap`.
         */
        private static boolean hasMappedType(String name) {
            return _sMappedTypeByName.containsKey(name);
        }

        private static String getMappedType(String name) {
            return _sMappedTypeByName.get(name);
        }
    }
}
