# Prints the start and end frame of the scene named by the first argument after "--"
import bpy, sys

try:
    scene = bpy.data.scenes[sys.argv[sys.argv.index("--") + 1]]
    print("SceneStartFrame ::: %d" % scene.frame_start)
    print("SceneEndFrame ::: %d" % scene.frame_end)
except Exception as e:
    print(e, file=sys.stderr)
    sys.exit(1)
