/*
 * Reads the processor's -A options and uses them to configure a GenericEmitter and a
 * FlexClassesEmitter, which share one destination directory and one PackageManager. process() must
 * run first because it sets the flexClassesEmitter field that processType later uses. It then
 * walks every specified type declaration, and their nested types recursively. Each type that
 * passes the package filter and the annotation rules in isValidType goes to both emitters. After
 * the walk, the flex emitter writes its collected output, and one PrivilegeConstantsEmitter runs
 * for each matching pair of privileges.xml and privileges.qname values.
 */
package com.vmware.emitter;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.Collection;
import java.util.Properties;

/**
 * Implements the main annotation processor that drives the emitters for the
 * annotated service and data types.
 */
public class SimpleAnnotationProcessor implements AnnotationProcessor {

    /**
     * Each key carries the -A prefix and trailing '=' and is looked up through
     * Configuration.getOptionValue; the value after '=' is what the emitters receive.
     */
    private static final String OPTION_DEST = "-Adest=";
    private static final String OPTION_PACKAGE = "-Apkg=";
    private static final String OPTION_INCLUDES = "-Aincludes=";
    private static final String OPTION_EXCLUDES = "-Aexcludes=";
    private static final String OPTION_INCLUDE_INTERNAL = "-AincludeInternal=";

    private static final String OPTION_DATA_BASE = "-Adata.base=";
    private static final String OPTION_SERVICE_BASE = "-Aservice.base=";
    private static final String OPTION_FAULT_BASE = "-Afault.base=";
    private static final String OPTION_SKIP_DATA = "-Askip.base=";
    private static final String OPTION_SKIP_SERVICE = "-Askip.service=";
    private static final String OPTION_EXTRA_PARAM = "-Aextra.param=";
    private static final String OPTION_ALIAS_PREFIX = "-Aalias.prefix=";
    private static final String OPTION_ALIAS_CLASS_SUFFIX = "-Aalias.class.suffix=";
    private static final String OPTION_ALIAS_MAPPINGS = "-Aalias.mappings=";
    private static final String OPTION_TYPE_MAPPINGS = "-Atype.mappings=";
    private static final String OPTION_BASECLASS_MAPPINGS = "-Abaseclass.mappings=";

    private static final String OPTION_PROMOTE_DATAFIELDS = "-Apromote.datafields=";

    private static final String OPTION_ALLOW_TYPES_WITHOUT_ANNOTATION = "-AallowTypesWithoutAnnotation=";

    private static final String OPTION_TYPES_TO_BOX = "-AtypesToBox=";
    private static final String OPTION_INVOKE_METHODNAME = "-AinvokeMethod=";
    private static final String OPTION_CALLBACK_RESULT_EVENT_WRAPPER = "-AresultEventWrapper=";
    private static final String OPTION_CALLBACK_ERROR_EVENT_WRAPPER = "-AerrorEventWrapper=";
    private static final String OPTION_FLEXCLASSES = "-AflexClasses=";
    private static final String OPTION_SERVICE_CLASS_SUFFIX = "-Aservice.class.suffix=";
    private static final String OPTION_PRIVILEGES_XMLS = "-Aprivileges.xml=";
    private static final String OPTION_PRIVILEGES_CLASSNAMES = "-Aprivileges.qname=";

    private static final String OPTION_EXTRA_FIELDS_FILENAME = "-AextraFields.filename=";
    private static final String OPTION_SERVICE_CONTEXTPATH_MAPPINGS = "-Acontextpath.mappings=";
    private static final String OPTION_INCLUDE_SUPER_TYPE = "-AincludeSuperType=";
    private static final String OPTION_VERSION_MAPPINGS_FILENAME = "-AversionMappings.filename=";
    private static final String OPTION_CLASSES_TOUNWRAP_ENUMS_FROM = "-Aunwrap.enums.from.classes=";

    /**
     * Supplies both the option values read in process() and the set of type declarations to walk.
     */
    private final AnnotationProcessorEnvironment processorEnvironment;

    /**
     * Assigned in process() before the type loop; processType calls emitType on it for every
     * accepted type, so it must not be used before process() runs.
     */
    private FlexClassesEmitter flexClassesEmitter;

    /**
     * Creates a SimpleAnnotationProcessor instance.
     *
     * @param aProcessorEnvironment annotation processor environment
     */
    public SimpleAnnotationProcessor(final AnnotationProcessorEnvironment aProcessorEnvironment) {
        processorEnvironment = aProcessorEnvironment;
    }

    public void process() {

        String destdir = Configuration.getOptionValue(processorEnvironment, OPTION_DEST);
        String pkgname = Configuration.getOptionValue(processorEnvironment, OPTION_PACKAGE);

        // A single PackageManager is passed to the generic, flex and privilege emitters, so all of
        // them apply the same package filtering.
        PackageManager pkgMgr = new PackageManager(pkgname);

        // The full options map is handed over as well, in addition to the includes and excludes
        // set explicitly below.
        pkgMgr.init(processorEnvironment.getOptions());

        pkgMgr.setIncludes(Configuration.getOptionValue(processorEnvironment, OPTION_INCLUDES));
        pkgMgr.setExcludes(Configuration.getOptionValue(processorEnvironment, OPTION_EXCLUDES));

        GenericEmitter emitter = new GenericEmitter(processorEnvironment, destdir, pkgMgr);
        // Base names are registered under the keys "data", "service" and "Fault" (capitalised),
        // which the emitter looks up per kind of type.
        emitter.addBase("data", Configuration.getOptionValue(processorEnvironment, OPTION_DATA_BASE));
        emitter.addBase("service", Configuration.getOptionValue(processorEnvironment, OPTION_SERVICE_BASE));
        emitter.addBase("Fault", Configuration.getOptionValue(processorEnvironment, OPTION_FAULT_BASE));
        // Boolean options count as set only when the value is exactly "true"; see
        // getConfigOptionValueBool.
        emitter.setIncludeInternal(getConfigOptionValueBool(OPTION_INCLUDE_INTERNAL));
        emitter.setSkipService(getConfigOptionValueBool(OPTION_SKIP_SERVICE));
        emitter.setSkipData(getConfigOptionValueBool(OPTION_SKIP_DATA));
        emitter.setExtraParam(Configuration.getOptionValue(processorEnvironment, OPTION_EXTRA_PARAM));
        emitter.setTypesToBox(Configuration.getOptionValue(processorEnvironment, OPTION_TYPES_TO_BOX));
        emitter.setInvokeMethodName(Configuration.getOptionValue(processorEnvironment, OPTION_INVOKE_METHODNAME));
        emitter.setCallbackResultEventWrapper(Configuration.getOptionValue(processorEnvironment,
                        OPTION_CALLBACK_RESULT_EVENT_WRAPPER));
        emitter.setCallbackErrorEventWrapper(Configuration.getOptionValue(processorEnvironment,
                        OPTION_CALLBACK_ERROR_EVENT_WRAPPER));
        emitter.setServiceClassSuffix(Configuration.getOptionValue(processorEnvironment, OPTION_SERVICE_CLASS_SUFFIX));
        emitter.setClassesToUnwrapEnumsFrom(Configuration.getOptionValue(processorEnvironment,
                OPTION_CLASSES_TOUNWRAP_ENUMS_FROM));

        String typeMappings = Configuration.getOptionValue(processorEnvironment, OPTION_TYPE_MAPPINGS);
        // The type map is static on TypeConverter, so these mappings apply to every emitter in the
        // run, not just this GenericEmitter.
        TypeConverter.addToTypeMap(typeMappings);

        String baseclassMappings = Configuration.getOptionValue(processorEnvironment, OPTION_BASECLASS_MAPPINGS);
        emitter.addToBaseclassMap(baseclassMappings);

        boolean promoteDataFields = getConfigOptionValueBool(OPTION_PROMOTE_DATAFIELDS);
        emitter.setPromoteDataFields(promoteDataFields);

        emitter.setIncludeSuperType(getConfigOptionValueBool(OPTION_INCLUDE_SUPER_TYPE));

        String extraFieldsFilename = Configuration.getOptionValue(processorEnvironment, OPTION_EXTRA_FIELDS_FILENAME);
        // The extra-fields properties file is loaded only when the option is present.
        if (extraFieldsFilename != null) {
            emitter.addExtraFields(Configuration.loadProperties(extraFieldsFilename));
        }

        boolean allowTypesWithoutAnnotation = getConfigOptionValueBool(OPTION_ALLOW_TYPES_WITHOUT_ANNOTATION);
        emitter.setAllowTypesWithoutAnnotation(allowTypesWithoutAnnotation);
        // The same flag goes to the generic emitter, TypeConverter and, further down, the flex
        // emitter, so all three treat unannotated classes the same way.
        TypeConverter.setAllowTypesWithoutAnnotation(allowTypesWithoutAnnotation);

        // Set Context Path mappings
        emitter.setServiceContextPathMap(Configuration.getOptionValue(processorEnvironment,
                OPTION_SERVICE_CONTEXTPATH_MAPPINGS));

        // Set Mappings between Versions and MappingClasses to be used.
        String versionMappingFilename = Configuration.getOptionValue(processorEnvironment,
                OPTION_VERSION_MAPPINGS_FILENAME);
        // Version mappings are optional; without the option no mapping properties are loaded or
        // set.
        if (versionMappingFilename != null) {
            Properties versionMap = Configuration.loadProperties(versionMappingFilename);
            emitter.setVersionMappings(versionMap);
        }

        // Flex Classes Emitter
        flexClassesEmitter = new FlexClassesEmitter(processorEnvironment, destdir, pkgMgr);
        flexClassesEmitter.setClassName(Configuration.getOptionValue(processorEnvironment, OPTION_FLEXCLASSES));
        flexClassesEmitter.setServiceClassSuffix(Configuration.getOptionValue(processorEnvironment,
                        OPTION_SERVICE_CLASS_SUFFIX));

        String aliasPrefix = Configuration.getOptionValue(processorEnvironment, OPTION_ALIAS_PREFIX);
        flexClassesEmitter.setAliasPrefix(aliasPrefix);

        String aliasClassSuffix = Configuration.getOptionValue(processorEnvironment, OPTION_ALIAS_CLASS_SUFFIX);
        flexClassesEmitter.setAliasClassSuffix(aliasClassSuffix);

        flexClassesEmitter.setAliasMappings(Configuration.getOptionValue(processorEnvironment, OPTION_ALIAS_MAPPINGS));
        flexClassesEmitter.setAllowTypesWithoutAnnotation(allowTypesWithoutAnnotation);
        flexClassesEmitter.setClassesToUnwrapEnumsFrom(Configuration.getOptionValue(processorEnvironment,
                OPTION_CLASSES_TOUNWRAP_ENUMS_FROM));

        // Only the types named to this run are listed here; nested types are reached through the
        // recursion in processType.
        Collection<TypeDeclaration> typeDeclarations = processorEnvironment.getSpecifiedTypeDeclarations();

        // Process all types.
        for (TypeDeclaration typeDecl : typeDeclarations) {
            processType(typeDecl, emitter, pkgMgr);
        }

        // emit runs once, after every accepted type has been passed to
        // flexClassesEmitter.emitType, and clean follows it.
        flexClassesEmitter.emit();
        flexClassesEmitter.clean();

        String[] privilegeXmls = getConfigOptionValueAsStringArray(OPTION_PRIVILEGES_XMLS);
        String[] privilegeClassNames = getConfigOptionValueAsStringArray(OPTION_PRIVILEGES_CLASSNAMES);

        // Values are paired by index. For example, "a.xml,b.xml" with "x.Q" gives lengths 2 and 1,
        // so only the message is printed and no privilege class is written. When both options are
        // absent, both arrays are empty and the loop does nothing.
        if (privilegeXmls.length != privilegeClassNames.length) {
            System.err.println("Mismatch between the number of option values for privileges.xml and privileges.qname.");
        } else {
            for (int i = 0; i < privilegeXmls.length; i++) {
                // A fresh emitter is built for each xml/class-name pair, so no state carries over
                // between pairs.
                PrivilegeConstantsEmitter privilegeEmitter = new PrivilegeConstantsEmitter(processorEnvironment,
                        destdir, pkgMgr);
                privilegeEmitter.setPrivilegeXml(privilegeXmls[i]);
                privilegeEmitter.setClassName(privilegeClassNames[i]);
                privilegeEmitter.emit();
                privilegeEmitter.clean();
            }
        }
    }

    /**
     * Applies the package filter and the acceptance rules to one type, then recurses into its
     * nested types.
     */
    private void processType(TypeDeclaration typeDecl, GenericEmitter emitter, PackageManager pkgMgr) {
        // Returning here also skips the nested types, which share the enclosing type's package.
        if (!pkgMgr.acceptPackage(typeDecl.getPackage().getQualifiedName())) {
            return;
        }

        try {
            // When unannotated types are allowed, any class passes without checking annotations;
            // interfaces and enums still go through isValidType.
            if ((emitter.isAllowTypesWithoutAnnotation() && typeDecl instanceof ClassDeclaration)
                    || isValidType(typeDecl, emitter.isSkipService(), emitter.isSkipData())) {
                emitter.emitType(typeDecl);
                flexClassesEmitter.emitType(typeDecl);
            }
        } catch (Exception e) {
            // The exception is caught per type, so one failing type does not stop the remaining
            // types or their nested types from being processed.
            System.err.println("Failed to emit type :" + typeDecl);
            e.printStackTrace();
        } finally {
            // Runs whether or not the type was emitted or threw, so the generic emitter starts
            // each type from a clean state.
            emitter.clean();
        }

        // Nested types are visited even when the enclosing type itself was not emitted.
        Collection<TypeDeclaration> nestedTypes = typeDecl.getNestedTypes();
        if (nestedTypes != null) {
            for (TypeDeclaration type : nestedTypes) {
                processType(type, emitter, pkgMgr);
            }
        }
    }

    private boolean isValidServiceType(TypeDeclaration type) {
        // Anything but an enum qualifies as a service type, so interfaces are accepted.
        return !(type instanceof EnumDeclaration);
    }

    private boolean isValidDataType(TypeDeclaration type) {
        boolean valid = true;

        // A data type must be a class and not an enum; the initial value of valid above has no
        // effect.
        valid = !(type instanceof EnumDeclaration) && (type instanceof ClassDeclaration);

        // Warn when the class has no parameterless constructor.
        boolean hasDefaultConstructor = false;
        // For a type that is not a class, the flag stays false, so the warning below is printed
        // for it too.
        if (type instanceof ClassDeclaration) {
            for (ConstructorDeclaration decl : ((ClassDeclaration) type).getConstructors()) {
                if (decl.getParameters().isEmpty()) {
                    hasDefaultConstructor = true;
                    break;
                }
            }
        }
        // The warning is only printed; it does not change the returned validity.
        if (!hasDefaultConstructor) {
            System.err.println("Warning: No default constructor found for the type " + type
                            + "  The object may not be serialized for this type.");
        }
        return valid;
    }

    /**
     * Decides acceptance: null gives false, which ends the recursion through declaring types at a
     * top-level type. Enums and Throwable subtypes are accepted outright. Service- or
     * data-annotated types are checked against their kind, and anything else is accepted through
     * an accepted declaring type or a data-annotated superclass.
     */
    private boolean isValidType(TypeDeclaration type, boolean skipService, boolean skipData) {
        if (type == null) {
            return false;
        }

        // enums are always accepted, without any annotation.
        if (type instanceof EnumDeclaration) {
            return true;
        }

        // exceptions and errors are always accepted.
        if (EmitterUtil.isOfTypeThrowable(type)) {
            return true;
        }

        boolean valid = false;
        Collection<String> annotations = AnnotationTypes.getAnnotationTypes(type);
        // The service check comes first. For example, a class annotated both service and data with
        // skipService set fails that branch and is tried as data instead.
        if (!annotations.isEmpty() && (annotations.contains("service") || annotations.contains("data"))) {
            if ((skipService == false) && annotations.contains("service") && isValidServiceType(type)) {
                valid = true;
            } else if ((skipData == false) && annotations.contains("data") && isValidDataType(type)) {
                valid = true;
            }
            // An annotated type that fails its kind check is still accepted when its declaring
            // type is valid.
            if (!valid) {
                // fall back to the declaring type
                valid = isValidType(type.getDeclaringType(), skipService, skipData);
            }
            return valid;
        } else {
            // An unannotated type is first accepted through its declaring type; the superclass
            // walk below runs only if that fails.
            valid = isValidType(type.getDeclaringType(), skipService, skipData);

            // otherwise accept the type if a superclass is annotated as data
            TypeDeclaration td = type;
            // Walks up the superclass chain and stops at a missing superclass, an unresolved
            // declaration, java.lang.Object, or the first ancestor annotated "data". For example,
            // C extends B extends A with A annotated data accepts C. A "service" annotation on an
            // ancestor does not count.
            while (valid == false && (td instanceof ClassDeclaration)) {
                ClassDeclaration clsType = (ClassDeclaration) td;
                if (clsType.getSuperclass() == null) {
                    break;
                }
                td = clsType.getSuperclass().getDeclaration();
                if (td == null) {
                    break;
                }
                if (Object.class.getName().equals(td.getQualifiedName())) {
                    break;
                }
                if (AnnotationTypes.hasAnnotation(td.getAnnotationMirrors(), "data")) {
                    valid = true;
                }
            }
            return valid;
        }

    }

    private boolean getConfigOptionValueBool(String key) {
        String value = Configuration.getOptionValue(processorEnvironment, key);
        // The comparison is exact and case-sensitive, so "TRUE", "yes" or an absent option all
        // give false.
        return (value != null && value.equals("true"));
    }

    private String[] getConfigOptionValueAsStringArray(String key) {
        String[] values = new String[0];
        String stringValue = Configuration.getOptionValue(processorEnvironment, key);
        if (stringValue != null) {
            // Splits on plain commas without trimming, so "a.xml, b.xml" keeps the leading space
            // in the second entry. An empty value yields one empty-string element rather than an
            // empty array.
            values = stringValue.split(",");
        }
        return values;
    }
}
