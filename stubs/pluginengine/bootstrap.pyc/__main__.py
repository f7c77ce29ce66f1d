# Stand-in for the python plugin engine's bootstrap.pyc, which util/WorkerUtil runs as python3 ./pluginengine/bootstrap.pyc <context file>:
# bootstrap.pyc is this folder, and python3 runs the __main__.py of a folder it is given. It runs PluginEngine.java beside it on the
# program's runtime classpath (target/lib, which holds the JDBC drivers); the build compiles it to target/pluginengine.
import os
import sys

folder = os.path.dirname(os.path.dirname(os.path.realpath(__file__)))
project = os.path.dirname(os.path.dirname(folder))
java = os.path.join(os.environ["JAVA_HOME"], "bin", "java") if os.environ.get("JAVA_HOME") else "java"
classes = os.path.join(project, "target", "pluginengine")

if os.path.isfile(os.path.join(classes, "PluginEngine.class")):
    os.execvp(java, [java, "-cp", classes + os.pathsep + os.path.join(project, "target", "lib", "*"), "PluginEngine"] + sys.argv[1:])

os.execvp(java, [java, "-cp", os.path.join(project, "target", "lib", "*"), os.path.join(folder, "PluginEngine.java")] + sys.argv[1:])
