// Android build step for plain Maven (run by gmavenplus in generate-sources).
// 1. Every AAR dependency is unpacked under target/aar and its classes.jar is put on the class path.
// 2. Debian's aapt builds one resource table for the app and every AAR (target/resources.ap_) and the R
//    classes of the libraries (the app's own R.java stays in src/main/java; res/values/public.xml pins its ids).
// 3. Robolectric is pointed at the merged manifest and the resource table (test_config.properties).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def unzip(File zip, File dest) {
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.bytes = z.getInputStream(e).bytes
        }
    }
}

// One jar holding the entries of all the given jars (the first one wins on a duplicate).
def mergeJars(List<File> jars, File dest) {
    def seen = [] as Set
    new ZipOutputStream(new FileOutputStream(dest)).withCloseable { out ->
        jars.each { jar ->
            new ZipFile(jar).withCloseable { z ->
                z.entries().each { e ->
                    if (e.directory || !seen.add(e.name)) return
                    out.putNextEntry(new ZipEntry(e.name))
                    out << z.getInputStream(e)
                    out.closeEntry()
                }
            }
        }
    }
}

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def genDir = new File(target, 'generated-sources/aapt')
def testRes = new File(target, 'generated-test-resources')

def handler = new DefaultArtifactHandler('aar')
handler.extension = 'jar'
handler.language = 'java'
handler.addedToClasspath = true

def resDirs = []
def packages = []
def activities = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { artifact ->
    def dir = new File(aarRoot, "${artifact.groupId}__${artifact.artifactId}__${artifact.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        unzip(artifact.file, dir)
    }
    def classesJar = new File(dir, 'classes.jar')
    def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
    if (libs) {
        def merged = new File(dir, 'classes-merged.jar')
        if (!merged.exists()) {
            mergeJars((classesJar.exists() ? [classesJar] : []) + libs, merged)
        }
        classesJar = merged
    }
    if (!classesJar.exists()) mergeJars([], classesJar)
    artifact.file = classesJar
    artifact.artifactHandler = handler

    def manifest = new File(dir, 'AndroidManifest.xml').text
    packages << (manifest =~ /package="([^"]+)"/)[0][1]
    (manifest =~ /(?s)<activity\b[^>]*\/>|<activity\b[^>]*[^\/]>.*?<\/activity>/).each { activities << it }

    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        def copy = new File(target, "aar-res/${dir.name}")
        if (!copy.exists()) {
            res.eachFileRecurse { src ->
                if (src.directory) return
                def f = new File(copy, res.toPath().relativize(src.toPath()).toString())
                f.parentFile.mkdirs()
                Files.copy(src.toPath(), f.toPath())
                if (!f.name.endsWith('.xml')) return
                def text = f.text
                def fixed = text.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '')
                        .replaceAll(/\s+android:lStar="[^"]*"/, '')
                        .replaceAll(/<item\s+name="android:lStar">[^<]*<\/item>/, '')
                if (fixed != text) f.text = fixed
            }
        }
        resDirs << copy
    }
}

// Merged manifest: the app's manifest plus the library activities (ui-test-manifest, androidx.test).
def appManifest = new File(base, 'src/main/AndroidManifest.xml').text
def mergedManifest = new File(target, 'merged/AndroidManifest.xml')
mergedManifest.parentFile.mkdirs()
mergedManifest.text = appManifest.replace('</application>', activities.join('\n') + '\n    </application>')

genDir.mkdirs()
def resourceApk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', mergedManifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', genDir.path, '-F', resourceApk.path,
           '--extra-packages', packages.unique().findAll { it != 'com.dorromex.wm' }.join(':'),
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd << '-S' << it.path }
def proc = cmd.execute()
def out = new StringBuilder()
proc.consumeProcessOutput(out, out)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$out")
// The app's own R with its fixed ids lives in src/main/java.
new File(genDir, 'com/dorromex/wm/R.java').delete()
project.addCompileSourceRoot(genDir.path)

def config = new File(testRes, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${mergedManifest.path}
android_resource_apk=${resourceApk.path}
android_custom_package=com.dorromex.wm
"""
def resource = new org.apache.maven.model.Resource()
resource.directory = testRes.path
project.addTestResource(resource)
