# Scales a rendered image down to a small preview and saves it as JPEG, through the scene's colour
# management so the preview looks like the render. Arguments after "--": <source> <destination>
import bpy, sys

try:
    source, destination = sys.argv[sys.argv.index("--") + 1:][:2]
    image = bpy.data.images.load(source)
    scale = min(1.0, 256.0 / max(image.size))
    image.scale(max(1, round(image.size[0] * scale)), max(1, round(image.size[1] * scale)))
    bpy.context.scene.render.image_settings.file_format = "JPEG"
    image.save_render(destination)
except Exception as e:
    print(e, file=sys.stderr)
    sys.exit(1)
