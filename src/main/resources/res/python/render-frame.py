# Renders one frame of a scene with the scene's own engine and settings, and writes it as OpenEXR
# to exactly the destination path. Arguments after "--": <destination> <scene name> <frame>
import bpy, sys

try:
    destination, scene_name, frame = sys.argv[sys.argv.index("--") + 1:][:3]
    scene = bpy.data.scenes[scene_name]
    scene.frame_set(int(frame))
    scene.render.image_settings.file_format = "OPEN_EXR"
    scene.render.use_file_extension = False
    scene.render.filepath = destination
    bpy.ops.render.render(write_still=True, scene=scene_name)
except Exception as e:
    print(e, file=sys.stderr)
    sys.exit(1)
