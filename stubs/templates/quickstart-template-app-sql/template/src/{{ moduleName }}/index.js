// Part of the SQL app template stand-in: the first module, named by the answer.
module.exports = {
  title: '{{ moduleName | startCase }}',
  route: '/{{ moduleName }}',
  service: '{{ moduleName | pascalCase }}Service',
};
