/*
 * Runs build steps named on the command line, each called in order as a method of this script,
 * using paths derived from the script's own location. Steps call their prerequisites themselves:
 * test runs testCompile, which runs compile, which creates the output folder and copies resources
 * before running groovyc. Other steps create the source folders, download starter scripts from a
 * base URL, or write an Ivy settings file for Grape under the user's .groovy folder.
 */
import groovy.xml.MarkupBuilder

ant = new AntBuilder()
// Groovy truth makes an empty argument array fail this assert, so at least one step name is
// needed.
assert args: "a build step must be passed"

// Paths resolve against the folder holding this script, not the working directory.
root = new File(getClass().protectionDomain.codeSource.location.toURI()).parent
target = "${root}/target"
targetClasses = "$target/classes"
targetTestClasses = "$target/testClasses"
targetJunit = "$target/junit"
resources = "$root/resources"
testResources = "$root/testResources"
main = "$root/src"
jobs = "$main/jobs"
test = "$root/test"
home = System.getProperty("user.home")
groovy = "$home/.groovy"
// The base URL can be overridden with -DmetridocProject; createBasicJobs appends file paths to it.
metridocProject = System.getProperty("metridocProject", "https://scm.example/svn/trunk/core/project/src/main/groovy")
encoding = "UTF-8"

println "Running build with steps ${args}"
/**
 * runs each build step named on the command line as a method of this script
 * e.g.
 * groovy build.groovy clean compile
 */
return args.each {this."$it"() }

def createTarget() {
    ant.mkdir(dir: targetClasses)
}

def createTestTarget() {
    ant.mkdir(dir: targetTestClasses)
}

def clean() {
    ant.delete(dir: target)
}

def copyResources() {
    // When the resources folder is absent nothing is copied and the method returns null.
    if (new File(resources).exists()) {
        return ant.copy(todir: targetClasses) {
            fileset(dir: resources)
        }
    }
}

def copyTestResources() {
    if(new File(testResources).exists()) {
        return ant.copy(todir: targetTestClasses) {
            fileset(dir: testResources)
        }
    }
}

def compile() {
    createTarget()
    copyResources()
    ant.taskdef(name: 'groovyc', classname: 'org.codehaus.groovy.ant.Groovyc')
    ant.groovyc(srcdir: main, destdir: targetClasses)
}

def testCompile() {
    compile()
    createTestTarget()
    copyTestResources()
    ant.taskdef(name: 'groovyc', classname: 'org.codehaus.groovy.ant.Groovyc')
    // Tests compile against the main classes, which is why compile runs first.
    ant.groovyc(srcdir: test, destdir: targetTestClasses, classpath: targetClasses)
    ant.mkdir(dir: targetJunit)
}

def test() {
    testCompile()
    // haltonfailure makes a failing test end the build.
    return ant.junit(printsummary: 'yes', haltonfailure: 'yes') {
        classpath {
            pathelement(location: targetClasses)
            pathelement(location: targetTestClasses)
        }
        formatter(type: 'plain')
        batchtest(todir: targetJunit) {
            fileset(dir: targetTestClasses) {
                include(name: '**/*Test*')
                // Skips class files with $ in their names (inner and closure classes), so only
                // top-level test classes run.
                exclude(name: '**/*$*')
            }
        }
    }
}

def createFolders() {
    ant.mkdir(dir: main)
    ant.mkdir(dir: jobs)
    ant.mkdir(dir: test)
    ant.mkdir(dir: testResources)
    ant.mkdir(dir: resources)
}

def createProject() {
    createFolders()
    createBasicJobs()
}

def createGrapeConfigXml() {

    def grapeConfig = new File("${groovy}/grapeConfig.xml")
    // An existing config is left as is, so resetGrape only rewrites it when the file is missing.
    if (grapeConfig.exists()) {
        return null
    }
    ant.mkdir(dir: groovy)

    def writer = new FileWriter(grapeConfig)
    def xml = new MarkupBuilder(writer)

    def result = xml.'ivysettings' {
        def defaultResolver = 'downloadGrapes'
        settings('defaultResolver': defaultResolver)
        resolvers {
            // The chain tries resolvers in order: the local grapes cache first, then each remote
            // repository.
            chain(name: defaultResolver) {
                filesystem(name: "cachedGrapes") {
                    ivy(pattern: "${groovy}/grapes/[organisation]/[module]/ivy-[revision].xml")
                    artifact(
                        pattern: "${groovy}/grapes/[organisation]/[module]/[type]s/[artifact]-[revision].[ext]")
                }
                ibiblio(name: 'sonatype_snapshot', root: 'https://oss.sonatype.org/content/repositories/snapshots', m2compatible: 'true')
                ibiblio(name: 'central', m2compatible: 'true')
                ibiblio(name: 'codehaus', root: "https://repository.codehaus.org/", m2compatible: 'true')
                ibiblio(name: 'ibiblio', m2compatible: 'true')
            }
        }
    }
    writer.close()
    return result
}

def createBasicJobs() {
    def runUrl = new URL("${metridocProject}/run.groovy")
    def jobUrl = new URL("${metridocProject}/jobs/fooJob.groovy")

    grabAndWrite(runUrl, "${main}/run.groovy")
    grabAndWrite(jobUrl, "${jobs}/fooJob.groovy")
}

def resetGrape() {
    ant.delete(dir: "${groovy}/grapes")
    createGrapeConfigXml()
}

private def grabAndWrite(URL from, String to) {
    def stream
    try {
        stream = from.openStream()
        // The whole download is read into memory as text in the shared encoding before the file is
        // written.
        def content = stream.getText(encoding)
        new File(to).write(content, encoding)
    } finally {
        try {
            // If openStream threw, stream is still null; the exception from this call is swallowed
            // so the original error propagates.
            stream.close()
        } catch (Exception ignored) {
            //ignored
        }
    }
}
