# Makes a small test .blend file at test time:
#   blender -b --factory-startup --python make-test-blend.py -- <out.blend> <start> <end> [variant]
# The active scene "Scene" renders with Cycles on the CPU, 1 sample, no denoising, at 64x48.
# Variants: "scenes" adds a second scene "Alt", "slow" makes every frame take long to render, and
# "nocamera" removes the camera so that rendering fails.
import bpy, sys

args = sys.argv[sys.argv.index("--") + 1:]
scene = bpy.context.scene
scene.render.engine = "CYCLES"
scene.cycles.device = "CPU"
scene.cycles.samples = 1
scene.cycles.use_denoising = False
scene.render.resolution_x = 64
scene.render.resolution_y = 48
scene.render.resolution_percentage = 100
scene.frame_start = int(args[1])
scene.frame_end = int(args[2])
variant = args[3] if len(args) > 3 else ""
if variant == "scenes":
    bpy.data.scenes.new("Alt")
if variant == "slow":
    scene.render.resolution_x = 1280
    scene.render.resolution_y = 960
    scene.cycles.samples = 100000
    scene.cycles.use_adaptive_sampling = False
if variant == "nocamera":
    bpy.data.objects.remove(bpy.data.objects["Camera"])
bpy.ops.wm.save_as_mainfile(filepath=args[0])
