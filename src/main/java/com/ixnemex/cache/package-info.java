/**
 * Registers this package as the code-generation module named cache, for the generated service
 * proxies.
 */
@ModuleGen(groupPackage = "com.ixnemex.cache", name = "cache")
package com.ixnemex.cache;

import io.vertx.codegen.annotations.ModuleGen;
