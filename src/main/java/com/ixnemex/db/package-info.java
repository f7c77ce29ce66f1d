@ModuleGen(groupPackage = "com.ixnemex.db", name = "db")
package com.ixnemex.db;

import io.vertx.codegen.annotations.ModuleGen;
