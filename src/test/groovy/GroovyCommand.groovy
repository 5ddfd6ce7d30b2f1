/**
 * runs the groovy command in a child process, the way users run the scripts
 */
class GroovyCommand {
    static final File MAIN = new File("src/main/groovy")

    /** a fresh temporary folder, whose path holds a space, holding copies of the named files of src/main/groovy */
    static File folderWith(String... files) {
        def dir = new File(File.createTempDir(), "with space")
        files.each { write(dir, it, new File(MAIN, it).text) }
        return dir
    }

    static File write(File dir, String path, String text) {
        def file = new File(dir, path)
        file.parentFile.mkdirs()
        file.text = text
        return file
    }

    /** runs groovy with the arguments in the working folder dir, returns [output, exit code] */
    static List run(File dir, String... args) {
        def process = (["groovy"] + args.toList()).execute(null, dir)
        def output = new StringBuilder()
        process.waitForProcessOutput(output, output)
        return [output.toString(), process.exitValue()]
    }
}
