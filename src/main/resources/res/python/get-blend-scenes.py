# Prints every scene of the loaded .blend file on one line, then the file's active scene
import bpy

print("SceneNames" + "".join(":::" + scene.name for scene in bpy.data.scenes))
print("ActiveScene::: " + bpy.context.scene.name)
