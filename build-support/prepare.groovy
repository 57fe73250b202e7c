// Runs in generate-sources (gmavenplus). It
//  1. copies src/main/java, less the files listed in not-yet-built.txt, to target/app-src, which the compilers read;
//  2. unpacks every AAR dependency and puts its classes.jar (with libs/*.jar) on the class path in its place;
//  3. compiles src/main/res and the libraries' res/ with Debian's aapt into the resource apk that Robolectric
//     loads, and the R classes of the library packages (com.dralato.app.R is the checked-in one, whose ids
//     res/values/public.xml pins);
//  4. writes com/android/tools/test_config.properties, which tells Robolectric where those are.
import java.nio.file.*
import java.util.zip.*
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir.toPath()
def target = Paths.get(project.build.directory)

def deleteTree = { Path p -> if (Files.exists(p)) Files.walk(p).sorted(Comparator.reverseOrder()).forEach { Files.delete(it) } }

// 1. sources
def excluded = Files.readAllLines(base.resolve('not-yet-built.txt'))*.trim().findAll { it && !it.startsWith('#') } as Set
def javaRoot = base.resolve('src/main/java')
def appSrc = Paths.get(project.properties['app.sources'])
deleteTree(appSrc)
Files.walk(javaRoot).filter { Files.isRegularFile(it) }.forEach { f ->
    def rel = base.relativize(f).toString().replace('\\', '/')
    if (!excluded.contains(rel)) {
        def out = appSrc.resolve(javaRoot.relativize(f).toString())
        Files.createDirectories(out.parent)
        Files.copy(f, out)
    }
}
def unknown = excluded.findAll { !Files.exists(base.resolve(it)) }
if (unknown) fail("not-yet-built.txt names missing files: ${unknown}")

// 2. AAR classes
def unpack = { File zip, Path dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = dir.resolve(e.name).normalize()
            if (!out.startsWith(dir)) return
            if (e.directory) { Files.createDirectories(out) } else {
                Files.createDirectories(out.parent)
                z.getInputStream(e).withCloseable { Files.copy(it, out, StandardCopyOption.REPLACE_EXISTING) }
            }
        }
    }
}
def mainAars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = target.resolve("aars/${a.groupId}.${a.artifactId}-${a.version}")
    def jar = dir.resolve('all-classes.jar')
    if (!Files.exists(jar)) {
        deleteTree(dir)
        unpack(a.file, dir)
        // resources this aapt cannot read: android:lStar, and <id name="x"/> in a values file
        if (Files.isDirectory(dir.resolve('res'))) Files.walk(dir.resolve('res')).filter { it.toString().endsWith('.xml') }.forEach { f ->
            def text = f.text
            def fixed = text.replaceAll(/\s*<item name="android:lStar"[^<]*<\/item>/, '').replaceAll(/\s*android:lStar="[^"]*"/, '').replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
                    .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
            if (fixed != text) f.text = fixed
        }
        // one jar of classes.jar and libs/*.jar (emoji2 keeps classes in libs/repackaged.jar)
        def parts = [dir.resolve('classes.jar')].findAll { Files.exists(it) }
        if (Files.isDirectory(dir.resolve('libs'))) Files.list(dir.resolve('libs')).filter { it.toString().endsWith('.jar') }.forEach { parts << it }
        def seen = new HashSet()
        new ZipOutputStream(Files.newOutputStream(jar)).withCloseable { zos ->
            parts.each { p ->
                new ZipFile(p.toFile()).withCloseable { z ->
                    z.entries().each { e ->
                        if (e.directory || !seen.add(e.name)) return
                        zos.putNextEntry(new ZipEntry(e.name))
                        z.getInputStream(e).withCloseable { zos << it }
                        zos.closeEntry()
                    }
                }
            }
            if (seen.isEmpty()) { zos.putNextEntry(new ZipEntry('META-INF/')); zos.closeEntry() }
        }
    }
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    handler.extension = 'jar'
    handler.language = 'java'
    a.artifactHandler = handler
    a.file = jar.toFile()
    if (a.scope in ['compile', 'runtime']) mainAars << dir
}

// 3. resources
def rSrc = Paths.get(project.properties['r.sources'])
deleteTree(rSrc)
Files.createDirectories(rSrc)
def packages = mainAars.findAll { d ->
    def rtxt = d.resolve('R.txt')
    Files.exists(rtxt) && Files.size(rtxt) > 0
}.collect { d -> (d.resolve('AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1] }.unique()
def apk = target.resolve('resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', base.resolve('src/main/AndroidManifest.xml').toString(),
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', base.resolve('src/main/res').toString()]
mainAars.each { d -> if (Files.isDirectory(d.resolve('res'))) cmd += ['-S', d.resolve('res').toString()] }
cmd += ['-J', rSrc.toString(), '-F', apk.toString(), '--extra-packages', packages.join(':')]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def output = proc.inputStream.text
if (proc.waitFor() != 0) fail("aapt failed:\n${output}")
Files.delete(rSrc.resolve('com/dralato/app/R.java'))
project.addCompileSourceRoot(rSrc.toString())

// 4. Robolectric's configuration
def config = target.resolve('test-classes/com/android/tools/test_config.properties')
Files.createDirectories(config.parent)
config.text = """android_merged_manifest=${base.resolve('src/main/AndroidManifest.xml')}
android_resource_apk=${apk}
android_custom_package=com.dralato.app
"""

def fail(String message) { throw new org.apache.maven.plugin.MojoExecutionException(message) }
