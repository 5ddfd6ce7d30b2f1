@Grab(group="com.googlecode.metridoc", module="metridoc-core", version="0.8-SNAPSHOT")
import metridoc.dsl.JobBuilder

def packagePrefix = ""
// scriptDir is the folder that holds the file this script was loaded from.
def scriptDir = new File(getClass().protectionDomain.codeSource.location.toURI()).parent

assert args: "there must be at least one argument to indicate what jobs to run"

checkClassPath(scriptDir)

JobBuilder.isJob this

//run the named arguments assuming they are named after the files in scriptDir
return args.each {String jobName ->
   def script = getScript(scriptDir, packagePrefix, jobName)
   JobBuilder.isJob script
   script.run()
}

Script getScript(String scriptDir, String packagePrefix, String jobName) {
   // With prefix "a.b", lookup tries a/b/jobName.groovy, then a/b/jobs/jobName.groovy. An empty
   // prefix skips both.
   if(packagePrefix) {
      def folders = packagePrefix.replaceAll(/\./, "/")

      //check for package structure following what groovy class structure
      //says (i.e folders mimic package structure)
      def file = new File("$scriptDir/$folders/${jobName}.groovy")
      if (file.exists()) {
         return compileScript(file)
      }

      file = new File("$scriptDir/$folders/jobs/${jobName}.groovy")
      if (file.exists()) {
         return compileScript(file)
      }
   }

   def file = new File("$scriptDir/${jobName}.groovy")
   if (file.exists()) {
      return compileScript(file)
   }

   //check for drop in folder structure.  Allows dropping in jobs without
   //a package structure
   file = new File("$scriptDir/jobs/${jobName}.groovy")
   if (file.exists()) {
      return compileScript(file)
   }

   // Reached only when none of the candidate paths exists.
   throw new FileNotFoundException("could not find job $jobName")
}

Script compileScript(File file) {
   def classLoader = Thread.currentThread().contextClassLoader
   // Passing this script's binding gives every job the same variables, including args.
   def shell = new GroovyShell(classLoader, binding)
   return file.withReader { shell.parse(it, file.name) }
}

def checkClassPath(String scriptDir) {
   //add the script directory to the root loader's classpath if it is not
   //the directory we are running from
   def runningDir = new File(".").canonicalPath
   // The check compares plain path strings, so the same folder written another way is still added.
   if (scriptDir != runningDir) {
      def url = new File(scriptDir).toURI().toURL()
      getClass().classLoader.rootLoader.addURL(url)
   }
}
