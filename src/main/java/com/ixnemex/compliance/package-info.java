/**
 * Marks the compliance package as a Vert.x codegen module named compliance.
 */
@ModuleGen(groupPackage = "com.ixnemex.compliance", name = "compliance")
package com.ixnemex.compliance;

import io.vertx.codegen.annotations.ModuleGen;
