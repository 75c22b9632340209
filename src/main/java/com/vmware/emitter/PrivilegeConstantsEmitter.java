package com.vmware.emitter;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;

import java.io.File;
import java.util.List;

/**
 * Emits a privileges class based on privilege definition xml file.
 */
public class PrivilegeConstantsEmitter extends ActionScriptEmitter {

   private String _privilegeXml;
   private String _classname = "Privilege";
   private String _packageName = "vmodl";

   public PrivilegeConstantsEmitter(AnnotationProcessorEnvironment env, String destdir, PackageManager pkgMgr) {
      super(env, destdir, pkgMgr);
   }

   public void setPrivilegeXml(String privilegeXml) {
      this._privilegeXml = privilegeXml;
   }
   
   public void setClassName(String name) {
      if(name != null) {
         int pos = name.lastIndexOf(".");
         if(pos > 0) {
            _packageName = name.substring(0, pos);
            _classname = name.substring(pos + 1);
         } else {
            _packageName = "";
            _classname = name;
         }
      }
   }

   public void emit() {
      // load all privileges
      PrivilegeDefinitionBuilder privBuilder = new PrivilegeDefinitionBuilder();
      List<String> privList = privBuilder.loadPrivileges(_privilegeXml);
      privList.addAll(privBuilder.systemDefinedPrivileges());
      // now generate the code
      emitPackageStart();
      emitClassStart();
      emitPrivileges(privList);
      emitClassEnd();
      emitPackageEnd();
   }
   
   // ------------------ internal -----------------------------
   
   private void emitPackageStart() {
      String qname = _classname;
      if(_packageName.length() > 0) {
         qname = _packageName.replace(".", File.separator) + File.separator + _classname;
      }
      beginFile(qname.concat(".as"));
      emitLine("// ******* WARNING - AUTO GENERATED CODE - DO NOT EDIT *******");
      emitLine(String.format("package %s {", _packageName));
      emitLine();
   }
   private void emitClassStart() {
      emitLine(String.format("public class %s {", _classname));
      indent();
      emitLine();
   }
   private void emitPrivileges(List<String> privList) {
      String format = "public static const %s:String = '%s';";
      for(String privilege : privList) {
         String id = privilege.replace('.', '_').toUpperCase();
         emitLine(String.format(format, id, privilege));
      }
      emitLine();
   }
   private void emitClassEnd() {
      unindent();
      emitLine("}");
   }
   private void emitPackageEnd() {
      emitLine("}");
      endFile();
   }
   
   @Override
   public void clean() {
      
   }
}
