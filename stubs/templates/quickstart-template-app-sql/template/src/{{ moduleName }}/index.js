// Part of the SQL app template stand-in.
module.exports = { title: '{{ moduleName | startCase }}', service: '{{ moduleName | pascalCase }}Service' };
